/*
 * Starts or restarts a review from the editor. run decides whether artifacts should move to newer
 * revisions and, if so, runs LoadArtifactRevisionsOperation without its own task or save. It then
 * sets Started and saves through the editor. The save counts as successful only when the review's
 * ETag changes; otherwise the status read at the start is restored. Failures from the load step
 * are logged and shown in a dialog rather than thrown, and queued notifications are fired in a
 * finally block.
 */
package com.ibm.rdm.review.ui.editor.banner;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.editor.ReviewEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class StartReviewOperation implements IRunnableWithProgress {

	private ReviewEditor editor;
	/**
	 * Set only when run gets a non-null monitor; each helper checks it for null.
	 */
	private IProgressMonitor monitor;
	private ClientSideReview review;
	protected boolean restart;

	public StartReviewOperation(ReviewEditor editor, ClientSideReview review, boolean isRestart) {
		this.editor = editor;
		this.review = review;
		
		this.restart = isRestart; 
	}
	
	private void init(IProgressMonitor monitor){
		int artifactCount = review.getReviewInfo().getArtifacts().size(); //num artifacts 
		// One unit per artifact plus two, e.g. 3 artifacts give a 5-unit task.
		artifactCount = artifactCount + 2;
		monitor.beginTask(Messages.StartReviewOperation_Starting_Review, artifactCount);
	}
	
	
	private void notifyParticpants(){
	}
	
	public void run(IProgressMonitor aMonitor) {
		
		if (aMonitor != null) {
			monitor = aMonitor;
			init(aMonitor);
		}
		try {
			review.queueNotificaitons();
			
			// Read before the revision load and setState, so that a failed save returns the review
			// to its status from before the start.
			ClientSideReviewStatus original = review.getStatus();
			if(doLoadNewerRevisions()){
				IRunnableWithProgress op = getLoadArtifactsOperation();
				// A null monitor is passed on as it is; the load operation substitutes its own.
				op.run(monitor);
			}
			setState();
			if(!saveResource()) {
				review.setStatus(original);
			}
			
		  notifyParticpants();
		} catch (InvocationTargetException e) {
			RDMPlatform.log(ReviewUIPlugin.getPluginId(), Messages.StartReviewOperation_Could_Not_Start, e, IStatus.ERROR);
			MessageDialog.openError(ReviewUIPlugin.getActiveShell(), Messages.StartReviewOperation_Could_Not_Start, Messages.StartReviewOperation_Could_Not_Start_Message);
		} catch (InterruptedException e) {
			RDMPlatform.log(ReviewUIPlugin.getPluginId(), Messages.StartReviewOperation_Could_Not_Start, e, IStatus.ERROR);
			MessageDialog.openError(ReviewUIPlugin.getActiveShell(), Messages.StartReviewOperation_Could_Not_Start, Messages.StartReviewOperation_Could_Not_Start_Message);
		} finally {
			review.fireQueuedNotifications();
		}
	}
	
	private boolean saveResource(){
		if (monitor != null) {
			monitor.setTaskName(Messages.StartReviewOperation_Saving_Review);
		}
		String originalEtag = review.getReviewInfo().getETag();
		
		editor.doSave(monitor, true);
		
		if (monitor != null) {
			monitor.worked(1);
		}
		String newEtag = review.getReviewInfo().getETag();
		// No result from doSave is used here; a changed ETag is treated as success. An unchanged
		// ETag makes run restore the original status.
		return !newEtag.equals(originalEtag);
	}
	
	private void setState(){
		if (monitor != null) {
			monitor.setTaskName(Messages.StartReviewOperation_Setting_Started_State);
		}
		
		review.setStatus(ClientSideReviewStatus.Started);
		
		if (monitor != null) {
			monitor.worked(1);
		}
	}
	
	protected LoadArtifactRevisionsOperation getLoadArtifactsOperation() {
		return new LoadArtifactRevisionsOperation(editor, review, true, false);
	}
	
	protected boolean doLoadNewerRevisions(){
		// Draft and informal reviews always load the newest revisions without asking. Formal
		// reviews that are not drafts ask only when some artifact has changed, and load nothing
		// otherwise.
		if(review.getStatus() == ClientSideReviewStatus.Draft || !review.getReviewInfo().isFormal()){
			return true;
		} 
		else{
			if (monitor != null) {
				monitor.setTaskName(Messages.StartReviewOperation_Checking_For_New_Versions);
			}
			List<Entry> changedArtifacts= getChangedArtifacts();
			boolean result = false;
			
			if(changedArtifacts.size() > 0){		
				String message = Messages.StartReviewOperation_New_Versions_Message; 

				for(Entry entry : changedArtifacts){
					// Each changed artifact's short name goes on its own line after the message
					// text.
					message +=  entry.getShortName() + "\n"; //$NON-NLS-1$
				}

				if (monitor != null) {
					monitor.worked(1);
				}
				// The user's yes or no becomes the result.
				result = MessageDialog.openQuestion(ReviewUIPlugin.getActiveShell(), Messages.StartReviewOperation_Newer_Versions_Title, message);
			}
			
			return result;
		}
	}
	
	protected List<Entry> getChangedArtifacts() {
		List<ArtifactInfo> artifacts = review.getReviewInfo().getArtifacts();
		
		String[] urls = new String[artifacts.size()];
		for(int i = 0; i < artifacts.size(); i++){
			urls[i] = artifacts.get(i).getURI();
		}
		
		Repository repo = review.getReviewInfo().getProject().getRepository();
		
		// Fetches the repository entries for all artifact URIs at once. An artifact is listed when
		// its entry's last-modified date differs from the stored date; artifacts with no entry are
		// skipped.
		FetchProperties.FetchPropertiesMap map = FetchProperties.fetch(repo, urls);
		
		List<Entry> result = new ArrayList<Entry>();
		for(int i = 0; i < artifacts.size(); i++){
			ArtifactInfo artifact = artifacts.get(i);
			Entry entry = map.get(artifact.getURI());
			
			if(entry != null){
				Date lastModifiedDate = entry.getLastModifiedDate();
				if(!lastModifiedDate.equals(artifact.getLastModifiedDate())){
					result.add(entry);
				}
			}
		}
		
		return result;
	}
}
