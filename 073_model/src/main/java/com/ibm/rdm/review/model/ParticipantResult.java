/*
 * Holds one participant's results for a review: a result per artifact, a done flag, and the
 * result's server URI and ETag. save runs the inner SaveResultsJob on the calling thread, and that
 * job sends the result through ReviewServerUtil.saveResult. A failure becomes an ERROR status,
 * after which save drops the review's cached entry and rethrows the exception. setDone is the only
 * setter that notifies the review.
 */
package com.ibm.rdm.review.model;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.review.model.util.ReviewServerUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ParticipantResult {

    private List<ArtifactResult> artifactResults;
	private ParticipantInfo participant;
    private ClientSideReview  review;
    private boolean done;
    private String uri;
    private SaveResultsJob saveJob;
    private String eTag;
    
    public ParticipantResult(ClientSideReview review, ParticipantInfo participant) {
        this.review = review;
        this.participant = participant;
        artifactResults = new ArrayList<ArtifactResult>();
        // One job instance is made per result and reused by every save.
        saveJob= new SaveResultsJob(this);
    }

    
    public ParticipantInfo getParticipant() {
        return participant;
    }

    public ClientSideReview getReview() {
        return review;
    }


    /**
     * Calls run directly instead of scheduling the job, so the save has finished when this
     * returns, and synchronized stops two saves of one result from overlapping. On ERROR it
     * removes the review's URI from the CachingRRCRestClient cache and then rethrows the exception
     * stored in the status.
     */
    public synchronized void save() throws Exception{

    	IStatus status = saveJob.run(null);
    	int severity = status.getSeverity();
    	if (severity == IStatus.ERROR){
    		//need to invalidate the cache on the consuming review
    		if (this.review != null ){
    			ReviewInfo info = this.review.getReviewInfo();
    			if (info != null){
    				CachingRRCRestClient.INSTANCE.removeFromCache(info.getURI().toString());
    			}
    		}
    		throw (Exception) status.getException();
    	}
    }
    
    public void setURI(String uri){
    	this.uri = uri;
    }
    
    public String getURI(){
    	return uri;
    }
    
    
    /**
     * Matches on equal artifact URIs rather than on object identity, returning the first match or
     * null. Each stored result's artifact URI must be non-null for the comparison.
     */
    public ArtifactResult getResultForArtifact(ArtifactInfo artifact){
    	List<ArtifactResult> artResults = getArtifactResults();
    	for (ArtifactResult result : artResults){
    			if (result.getArtifact().getURI().equals(artifact.getURI())) {
    				return result;
    			}
    	} 
    	return null;
    }

    public List<ArtifactResult> getArtifactResults(){
    	return artifactResults;
    }
    
    public void setDone(boolean done) {
        this.done = done;
		review.notify(ReviewProperties.RESULTS_DONE);
    }

    public boolean isDone(){
        return done;
    }

    public void setArtifactResults(List<ArtifactResult> results){
    	this.artifactResults = results;
    }

    
    private class SaveResultsJob extends Job{


    	private ParticipantResult result;

    	private SaveResultsJob(ParticipantResult result){
    		super("Save Results"); //$NON-NLS-1$
    		this.result=result;
    	}
    	

		/**
		 * Starts from an OK status. If saving throws, it swaps in an ERROR status that carries the
		 * exception, and logs the failure. The monitor argument is never read, which lets save
		 * pass null.
		 */
		protected IStatus run(IProgressMonitor arg0) {
			IStatus status = new Status(Status.OK, "com.ibm.rdm.review", Messages.ParticipantResult_Save_Worked); //$NON-NLS-1$
			
			try {
				ReviewServerUtil.saveResult(result);
			}catch (Exception ex){
				status = new Status(Status.ERROR, "com.ibm.rdm.review", ex.getMessage(), ex); //$NON-NLS-1$
				RDMPlatform.log(status.getPlugin(),Messages.ParticipantResult_Save_Failed,ex, Status.ERROR);
			}
			notifySaveComplete(status.getSeverity());
			return status;
		}
    }
    

    private void notifySaveComplete(int status){
    }


	public String getETag() {
		return eTag;
	}


	public void setETag(String eTag) {
		this.eTag = eTag;
	}

	/**
	 * Delegates to the participant, so a result prints the same as its ParticipantInfo.
	 */
	@Override
	public String toString(){
		ParticipantInfo part = getParticipant(); 
		return part.toString();
	}
}
