package com.ibm.rdm.review.model;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.core.util.INameProvider;
import com.ibm.rdm.review.model.util.ReviewServerUtil;

import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.ListenerList;

/**
 * Client copy of a review; model objects report changes through notify, and listeners receive them
 * single or batched.
 */
public class ClientSideReview extends ReviewNotifierModel implements IAdaptable{
	private ReviewInfo reviewInfo ;
	private Date startTimestamp;
	private List<ParticipantResult> results;
    private ClientSideReviewStatus status;
    private ListenerList listeners = new ListenerList();

	
	/**
	 * New reviews always start as Draft, whatever the server holds, until the status is set.
	 */
	public ClientSideReview(String uri, Project project ){
		this.reviewInfo=new ReviewInfo(uri,this);
		reviewInfo.setProject(project);
		this.status = ClientSideReviewStatus.Draft;
	}
	

	
	
	
	public ReviewInfo getReviewInfo(){
		return reviewInfo;
	}
	
	public void setStatus(ClientSideReviewStatus newStatus){
		status = newStatus;
		notify(ReviewProperties.STATUS);
	}
	
	public ClientSideReviewStatus getStatus(){
		return status;
	}
	
	 /**
     * Add a listener for changes to this review
     * @param listener
     */
    public synchronized void addListener(ReviewListener listener) {
    	listeners.add(listener);
     }

    public synchronized void removeListener(ReviewListener listener) {
    	listeners.remove(listener);
    }
    
    /**
     * Listeners are snapshotted first, so a listener may add or remove listeners during the
     * callback without disturbing this loop.
     */
    @Override
    synchronized void notifyReviewChanged(Object property)
	{
		Object[] _listeners = listeners.getListeners();
		for(int j = 0; j < _listeners.length; j++)
		{
			ReviewListener _listener = (ReviewListener)_listeners[j];
			_listener.reviewChanged(property);
		}
	}
    
    @Override
    synchronized void batchNotifyReviewChanged(Object[] changes)
	{
		Object[] _listeners = listeners.getListeners();
		for(int j = 0; j < _listeners.length; j++)
		{
			ReviewListener _listener = (ReviewListener)_listeners[j];
			_listener.batchReviewChanged(changes);
		}
	}

    
	public Date getStartTimestamp() {
		return startTimestamp;
	}


	//we need a way to ensure that the participant results will get updated as necessary
	//in order to do that, we handle the results as a lazy set
	
	public synchronized List<ParticipantResult> getParticipantResults(boolean loadIfNeeded) {
		if (loadIfNeeded && this.results == null){
			//we have not yet loaded the results, or we have cleared them
			//now is the time to load them
			loadResults();		
		}
		return getParticipantResults();
	}
	
	public List<ParticipantResult> getParticipantResults(){
		return this.results;
	}


	public void setStartTimestamp(Date startTimestamp) {
		this.startTimestamp = startTimestamp;
		notify(ReviewProperties.START_TIME_TAMP);
	}


	/**
	 * Results are reloaded after saving so server-side changes show up; a save failure throws
	 * before the reload.
	 */
	public void save() throws Exception{
		ReviewServerUtil.save(this);
		//afterwards, reload the results
		loadResults();
	}

	public void loadResults(){
		loadResults(this);
	}
	
	/**
	 * Loads the participant results of this review from the server.
	 * @param resultsParent review whose current results are compared against the loaded ones
	 */
	public void loadResults(ClientSideReview resultsParent){
		try {
			List<ParticipantResult> resultsList = ReviewServerUtil.getParticipantResults(this);
			if (resultsParent == null || resultsParent.results == null || resultsParent.results.isEmpty() || resultsList.size() >= resultsParent.results.size()) {
				//keep the previous results if the loaded list has fewer entries
				this.results = resultsList;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			//something is wrong
		}

	}
	
	
	/**
	 * Matches on user id; returns null when none matches, and fails if results could not be loaded
	 * at all.
	 */
	public ParticipantResult getParticpantResult(ParticipantInfo participant){
		List<ParticipantResult> participants = getParticipantResults(true);
		for (ParticipantResult pResult: participants){
			if (pResult.getParticipant().getUserId().equals(participant.getUserId())){
				return pResult;
			}
		}
		return null;
	}

	@Override
	public String toString(){
		return getReviewInfo().getName();
	}

	public Object getAdapter(Class adapter) {
		if(adapter == INameProvider.class) {
			return new INameProvider() {
				public String getName() {
					return getReviewInfo().getName();
				}
			};
		}
		return null;
	}

	/**
	 * Notifications are off during the rebuild so listeners never see the half-filled ReviewInfo.
	 * Project and URI carry over to the fresh instance.
	 */
	public void reload() {
		final String reviewUri = getReviewInfo().getURI();
		final Project project = getReviewInfo().getProject();
		
		disableNotifications();	
		ReviewInfo reviewInfoBackup = reviewInfo;
		reviewInfo = new ReviewInfo(reviewUri, this);
		reviewInfo.setProject(project);
		ReviewServerUtil.reloadReview(this);
		// If no etag was loaded, restore the previous metadata.
		if( reviewInfo != null ) {
			// A missing ETag means the metadata did not load, so the old dates, owner and ETag are
			// put back.
			if( reviewInfo.getETag()==null ) {
				reviewInfo.setLastModifiedDate(reviewInfoBackup.getLastModifiedDate());
				reviewInfo.setLastModifiedBy(reviewInfoBackup.getLastModifiedBy());
				reviewInfo.setOwner(reviewInfoBackup.getOwner());
				reviewInfo.setCreateDate(reviewInfoBackup.getCreatedDate());
				reviewInfo.setETag(reviewInfoBackup.getETag());
			}
		}
		loadResults();
		enableNotifications();
	}
}
