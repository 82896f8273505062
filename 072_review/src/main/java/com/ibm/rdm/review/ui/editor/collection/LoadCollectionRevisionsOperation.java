/*
 * Brings a collection-based review's artifact list into line with its collection. It loads the
 * collection, updates the cached collection name and snapshot date, and turns each collection
 * member into a repository entry. It then updates, removes or adds review artifacts to match, and
 * reports each change through addUpdatedArtifact. Formal reviews end up with revision URIs
 * resolved through the collection snapshot, while informal reviews fetch the current entries.
 */
package com.ibm.rdm.review.ui.editor.collection;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.ui.util.CollectionSnapshotUtil;
import com.ibm.rdm.collection.util.CollectionResourceSetImpl;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.editor.banner.LoadArtifactRevisionsOperation;
import com.ibm.rdm.review.ui.util.ReviewRevisionsUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.ui.IEditorPart;

public class LoadCollectionRevisionsOperation extends LoadArtifactRevisionsOperation{

	public LoadCollectionRevisionsOperation(IEditorPart editor, ClientSideReview review, boolean loadRevisions, boolean doSave) {
		super(editor, review, loadRevisions, doSave);
	}

	
	
	/**
	 * Loads the collection resource from the review's collection URI into a new resource set,
	 * takes the first content object as a DocumentRoot, and reports one unit of work on the
	 * monitor.
	 */
	private ArtifactCollection getCollection(IProgressMonitor monitor) {
		
		monitor.setTaskName(Messages.LoadCollectionRevisionsOperation_Loading_Collection);
		String uri = getReview().getReviewInfo().getCollection();
		ResourceSet rs = new CollectionResourceSetImpl(null);
		Resource r = rs.getResource(URI.createURI(uri), true);		
		DocumentRoot dr = (DocumentRoot) r.getContents().get(0);
		monitor.worked(1);
		return dr.getRDF().getCollection();
	}
	
	
	@Override
	protected void setRevisions(IProgressMonitor monitor) throws IOException {
		// Everything below works on this freshly loaded collection, not on any copy held by the
		// review.
		ArtifactCollection collection = getCollection(monitor);
		
		//reset just in case collection name has changed
		if (!getReview().getReviewInfo().getCollectionName().equals(collection.getName())) {
			getReview().getReviewInfo().setCollectionName(collection.getName());
		}
		
		//get updated timestamp
		Artifact projectSnapshot = collection.getProjectSnapshot();
		// The snapshot date is stored when the collection has a project snapshot whose baseline
		// entry is found, and is cleared when no entry is found. With no snapshot at all, any
		// stored date is cleared. The date is rewritten only when it differs from the stored one.
		if (projectSnapshot != null) {
			URI snapshotURI = projectSnapshot.getUri();
			
			Project project = getReview().getReviewInfo().getProject();
			BaselineEntry baselineEntry = BaselineUtil.getBaselineEntry(project, snapshotURI.toString());
			if (baselineEntry != null) {
				Date snapshotDate = baselineEntry.getCreatedDate();
				if (!snapshotDate.equals(getReview().getReviewInfo().getCollectionSnapshotDate())) {
					getReview().getReviewInfo().setCollectionSnapshotDate(snapshotDate);
				}
			}
			else  {
				getReview().getReviewInfo().setCollectionSnapshotDate(null);
			}
		} else if (getReview().getReviewInfo().getCollectionSnapshotDate() != null) {
			getReview().getReviewInfo().setCollectionSnapshotDate(null);
		}
		
		
		//get versioned collection entries		
		List<Entry> collectionEntries = new ArrayList<Entry>();
		List<Artifact> collectionArtifacts = collection.getArtifacts();
		// Formal reviews take the entry version that fits the collection, and informal ones fetch
		// the live URL with all properties. A null entry is skipped, so an unresolved member looks
		// absent and any review artifact matching it is removed below.
		for (int i=0; i<collectionArtifacts.size(); i++) {
			Artifact collectionArtifact = collectionArtifacts.get(i);
			String uri = collectionArtifact.getUri().toString();
			Entry entry = null;
			
			if (getReview().getReviewInfo().isFormal()) {
				entry = CollectionSnapshotUtil.getCorrectEntryVersion(collection, uri, null);
			} else {
				// new URL throws MalformedURLException, an IOException, on a bad URI, and it
				// propagates out of setRevisions.
				entry = FetchProperties.fetch(new URL(uri), null, ResourceProperties.ALL_PROPERTIES);
			}
			
			if (entry != null) {
				collectionEntries.add(entry);
			}
		
		}
		
		//get versioned entries for review
		List<ArtifactInfo> artifacts = getReview().getReviewInfo().getArtifacts();
		List<Entry> updatedEntries = new ArrayList<Entry>();
		List<ArtifactInfo> artifactsToRemove = new ArrayList<ArtifactInfo>();
		// Matches each review artifact against each collection entry by URI with the query
		// removed, so "res?q" and "res" count as equal. Artifacts that match nothing are collected
		// for removal.
		for (ArtifactInfo artifact : artifacts) {
			boolean found = false;
			for (Entry entry : collectionEntries) {
				URI noQueryURI = URI.createURI(entry.getUrl().toString()).trimQuery();
				URI noQueryArtifactURI = URI.createURI(artifact.getURI()).trimQuery();
				if (noQueryArtifactURI.equals(noQueryURI)) {
					// Starts as the collection entry itself and is swapped for its revision entry
					// only in a formal review whose entry URL is not already a revision.
					Entry revisionEntry = entry;
					
					//allow for collection artifacts versioned using both formats.  don't re-obtain revision uri if already have it
					if (!ResourceUtil.isRevision(entry.getUrl().toString())) {
						//for formal reviews need to obtain versioned uris as collection list only has unversioned.  
						//no need to check for informal as those uris are always unversioned.
						if (getReview().getReviewInfo().isFormal())
							revisionEntry = ReviewRevisionsUtil.getRevisionEntry(URI.createURI(entry.getUrl().toString()));
					}					
					
					// The artifact is changed and reported only when its stored URI differs from
					// the resolved one, so an artifact already at that revision is left as it is.
					if (!artifact.getURI().equals(revisionEntry.getUrl().toString())){
						artifact.setLastModifiedBy(revisionEntry.getLastModifiedBy());
						artifact.setLastModifiedDate(revisionEntry.getLastModifiedDate());
						artifact.setURI(revisionEntry.getUrl().toString());
						addUpdatedArtifact(artifact);
					}
					
					// The inner loop does not break, so if several entries match, each is marked
					// as used and the last one's values are the ones kept.
					found = true;
					// The original entry is recorded, not revisionEntry, because removeAll below
					// must find the same objects held in collectionEntries.
					updatedEntries.add(entry);
				}
			}
			if (!found){
				//review artifacts that are no longer in the collection should be removed
				artifactsToRemove.add(artifact);				
			}
		}
		
		//remove artifacts no longer in collections and add update message
		artifacts.removeAll(artifactsToRemove);		
		// Removed artifacts are reported too, so a refresh that only removes artifacts still
		// yields a non-empty updated list.
		addUpdatedArtifact(artifactsToRemove);
		
		//remove updated artifacts from list
		collectionEntries.removeAll(updatedEntries);
		
		//add new entries
		for (Entry entry : collectionEntries) {
			//create new review artifact
			ArtifactInfo artifact = new ArtifactInfo(getReview());
			// The entries still left are collection members the review does not have yet; their
			// name and content type come from the unresolved entry, before any revision lookup.
			artifact.setName(entry.getShortName());
			artifact.setContentType(entry.getMimeType());
			
			if (!ResourceUtil.isRevision(entry.getUrl().toString())) {
				//for formal reviews need to obtain versioned uris as collection list only has unversioned.  
				//don't process if informal as uris always unversioned.
				if (getReview().getReviewInfo().isFormal())
					entry = ReviewRevisionsUtil.getRevisionEntry(URI.createURI(entry.getUrl().toString()));
			}
			
			// URI, modifier and date come from the revision entry when the review is formal, or
			// from the fetched entry otherwise.
			artifact.setURI(entry.getUrl().toString());
			artifact.setLastModifiedBy(entry.getLastModifiedBy());
			artifact.setLastModifiedDate(entry.getLastModifiedDate());
			// Each new artifact is added to the review info and reported as updated.
			getReview().getReviewInfo().addArtifact(artifact);
			
			addUpdatedArtifact(artifact);
		}
	}

	
}
