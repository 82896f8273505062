/*
 * Brings a review's artifacts up to their latest repository revisions and stamps the review with
 * the server's time. run sets the start timestamp from a HEAD response header. For formal reviews
 * it then gives each artifact the URI and last-modified date of its revision entry when they
 * differ, and fetches the new short names in one batch. Changed artifacts are collected in
 * updatedArtifacts for callers to read afterwards. The doSave flag both begins the progress task
 * and saves through the editor at the end; with it false, the caller owns the task and the save.
 */
package com.ibm.rdm.review.ui.editor.banner;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.util.ReviewRevisionsUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.IEditorPart;

public class LoadArtifactRevisionsOperation implements IRunnableWithProgress {

	/**
	 * When false, setRevisions still walks a formal review's artifacts for progress but changes
	 * none of them.
	 */
	private boolean loadRevisions = true;
	private ClientSideReview review;
	private IEditorPart editor;
	private boolean doSave = false; 
	private List<ArtifactInfo> updatedArtifacts;

	public LoadArtifactRevisionsOperation(IEditorPart editor, ClientSideReview review, boolean loadRevisions, boolean doSave) {
		this.review = review;
		this.editor = editor;
		this.loadRevisions = loadRevisions;
		this.doSave = doSave;
		updatedArtifacts = new ArrayList<ArtifactInfo>();
	}
	
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		// Replaced so that the helpers below can call the monitor without checks;
		// StartReviewOperation passes null when it was given none.
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		
		if(doSave){
			init(monitor);
		}

		try {
			setTimestamp(monitor);
			setRevisions(monitor);
		}
		catch (IOException e) {
			// MalformedURLException is also an IOException, so a bad artifact URI and a failed
			// HEAD request both reach the caller wrapped in InvocationTargetException.
			throw new InvocationTargetException(e);
		}

		if(doSave){
			saveResource(monitor);
		}
	}

	private void saveResource(IProgressMonitor monitor) {
		monitor.setTaskName(Messages.StartReviewOperation_Saving_Review);
		editor.doSave(monitor);
		monitor.worked(1);
	}
	
	protected void init(IProgressMonitor monitor){
		int artifactCount = getReview().getReviewInfo().getArtifacts().size(); //num artifacts 
		artifactCount++; // + set timestamp
		// One unit per artifact plus one for the timestamp, e.g. 4 artifacts give a 5-unit task.
		monitor.beginTask(Messages.LoadArtifactRevisionsOperation_Setting_Revisions, artifactCount);
	}
	
	protected void setTimestamp(IProgressMonitor monitor) throws IOException {
		monitor.setTaskName(Messages.LoadArtifactRevisionsOperation_Setting_Timestamp);
		
		Date date = getServerDate();
		getReview().setStartTimestamp(date);
		monitor.worked(1);
	}
	
	/**
	 * Sends a HEAD request for the review URI, and any status but 200 becomes an IOException with
	 * the status text. Otherwise the X-Last-Modified-XSD header is parsed with
	 * DateFormatUtil.DATE_FORMAT, so the timestamp follows the server's clock rather than the
	 * client's.
	 */
	private Date getServerDate() throws IOException {

		Repository repo = getReview().getReviewInfo().getProject().getRepository();
		RestResponse response = RRCRestClient.INSTANCE.performHead(repo, review.getReviewInfo().getURI(), Collections.EMPTY_MAP);
		if(HttpURLConnection.HTTP_OK != response.getResponseCode()) {
			throw new IOException(response.getStatusText());
		}
		String dateString = response.getResponseHeaders().get("X-Last-Modified-XSD");
		return DateFormatUtil.parse(DateFormatUtil.DATE_FORMAT, dateString);	
	}
	
	/**
	 * Subclasses can override this to skip the revision lookup; by default it returns the
	 * constructor flag.
	 */
	protected boolean doLoadRevisions(){
		return loadRevisions;
	}
	
	protected void setRevisions(IProgressMonitor monitor) throws IOException {
		if(getReview().getReviewInfo().isFormal()){
			List<ArtifactInfo> artifacts = getReview().getReviewInfo().getArtifacts();
			List<ArtifactInfo> changedArtifacts = new ArrayList<ArtifactInfo>();
	
			// Notifications from the URI, date and name changes below are held until the finally
			// block fires them.
			review.queueNotificaitons();
			try {
			for(int i = 0; i < artifacts.size(); i++){
				ArtifactInfo artifact = artifacts.get(i);
	
				if (monitor != null) {
					monitor.setTaskName(Messages.StartReviewOperation_Setting_Revision);
				}
	
				if(doLoadRevisions()){
					URL url = new URL(artifact.getURI());
					Entry e = ReviewRevisionsUtil.getRevisionEntry(url);
	
					// An artifact counts as changed only when the revision entry's URL differs
					// from its stored URI. It then takes the entry's URL and date and is recorded
					// in both lists.
					if(!url.toString().equals(e.getUrl().toString())){
						artifact.setURI(e.getUrl().toString());
						Date date = e.getLastModifiedDate();
						artifact.setLastModifiedDate(date);
						
						addUpdatedArtifact(artifact);
						changedArtifacts.add(artifact);
					}
				}
	
				if (monitor != null) {
					monitor.worked(1);
				}
			}
	
			//need to update the changed artifact names
			if(changedArtifacts.size() > 0) {
				// This runs inside the isFormal branch, so with the review still formal the name
				// update is reached for the changed artifacts.
				if(getReview().getReviewInfo().isFormal()) {
					updateChangedArtifactNames(changedArtifacts);
				}
			}
			} finally {
				// In a finally block: an IOException in the loop still fires queued notifications.
				review.fireQueuedNotifications();
			}
		}
		else {
			if (monitor != null) {
				// Non-formal reviews change nothing but still report one unit per artifact, so the
				// total declared in init is reached.
				monitor.worked(getReview().getReviewInfo().getArtifacts().size());
			}
		}
	}
	
	/*
	 * Artifacts whose revision was updated by this operation.
	 */
	public List<ArtifactInfo> getUpdatedArtifacts() {
		// Returns the field itself, so later runs on the same instance keep appending to the same
		// list.
		return updatedArtifacts;
	}

	protected void addUpdatedArtifact(ArtifactInfo artifact) {
		updatedArtifacts.add(artifact);
	}
	
	protected void addUpdatedArtifact(Collection<ArtifactInfo> artifacts) {
		updatedArtifacts.addAll(artifacts);
	}
	
	protected ClientSideReview getReview() {
		return review;
	}
	
	/**
	 * Fetches the short names of the changed artifacts from the repository and
	 * sets them on the artifacts.
	 * @param changedArtifacts
	 * @throws MalformedURLException
	 */
	private void updateChangedArtifactNames(List<ArtifactInfo> changedArtifacts) throws MalformedURLException {
		URL[] urls = new URL[changedArtifacts.size()];
		for(int i = 0; i < changedArtifacts.size(); i++){
			String revisionURI = changedArtifacts.get(i).getURI();
			// The query is trimmed, so each lookup uses the artifact URL without its query part.
			URI uri = URI.createURI(revisionURI).trimQuery();
			urls[i] = new URL(uri.toString());
		}
		
		FetchProperties.FetchPropertiesMap map = FetchProperties.fetch(review.getReviewInfo().getProject().getRepository(), urls);
		for(int i = 0; i < urls.length; i++){
			// urls and changedArtifacts share indexes, so entry i names artifact i; an artifact
			// with no entry keeps its old name.
			Entry entry = map.get(urls[i].toString());
			if(entry != null){
				changedArtifacts.get(i).setName(entry.getShortName());
			}
		}
	}
}
