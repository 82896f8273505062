/*
 * Holds the display choice for each of four dashboard sections as an enum, read from the plugin's
 * preferences when the single shared instance is first requested. Each section has its own
 * listener list, and a setter stores the new value, then notifies that section's listeners only
 * when the value actually differs. The lower-case string constants are the values kept in the
 * preference store.
 */
package com.ibm.rdm.ui.explorer.userdashboard;

import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Preferences;

//This class maintains the dashboard display states.   When a state changes all registered
//DisplayStateListeners are notified with the new state.
public class UserDashboardSettings {


	//DEFINE CONSTANTS
	
	//recent Update constants
	public static final String DETAILED_LIST = "detailedList"; //$NON-NLS-1$
	public static final String TABLE = "table"; //$NON-NLS-1$
	/**
	 * Preference key under which table or detailedList is read and written.
	 */
	public static final String RECENT_UPDATE_DISPLAY_STATE_PREF = "RecentUpdateDisplayState"; //$NON-NLS-1$
	
	//myProjects constants
	public static final String LESS = "less"; //$NON-NLS-1$
	public static final String MORE = "more"; //$NON-NLS-1$
	public static final String MY_PROJECTS_DISPLAY_STATE_PREF = "MyProjectsDisplayState"; //$NON-NLS-1$
	
	//reviews constants
	public static final String MY_REVIEWS = "myReviews"; //$NON-NLS-1$
	public static final String ACTIVE_REVIEWS = "activeReviews"; //$NON-NLS-1$
	public static final String ALL_REVIEWS = "allReviews"; //$NON-NLS-1$
	/**
	 * Read by loadReviewsDisplaySettings; saveSettings does not write this key.
	 */
	public static final String REVIEWS_DISPLAY_STATE_PREF = "MyReviewsDisplayState"; //$NON-NLS-1$

	//comments constants
	public static final String COMMENTS_FOR_ME = "commentsForMe"; //$NON-NLS-1$
	public static final String COMMENTS_BY_ME = "commentsByMe"; //$NON-NLS-1$
	public static final String ALL_COMMENTS = "allComments"; //$NON-NLS-1$
	/**
	 * Read by loadCommentsDisplaySettings; saveSettings does not write this key.
	 */
	public static final String COMMENTS_DISPLAY_STATE_PREF = "MyCommentsDisplayState"; //$NON-NLS-1$
	
	/**
	 * Created on the first getInstance call, which also triggers the preference load.
	 */
	private static UserDashboardSettings instance = null;
	
	//singleton
	public static UserDashboardSettings getInstance() {
		if(instance == null) {
			instance = new UserDashboardSettings();
		}	
		return instance;
	}
	
	//The client should implement this to listen for display state changes
	public interface DisplayStateListener {
		/**
		 * Receives the new enum value of the section the listener was added for, after the field
		 * has been updated.
		 */
		public void displayStateChanged(Object newState);
	}
	
	//DEFINE ALL MY PROJECTS STATE
	public enum MyProjectsDisplayState { LESS, MORE };	
	
	public static enum RecentUpdateDisplayState { DETAILED_LIST, TABLE };
	
	//DEFINE REVIEWS DISPLAY STATE
	public enum ReviewsDisplayState {MY_REVIEWS, ACTIVE_REVIEWS, ALL_REVIEWS};
	
	//DEFINE COMMENTS DISPLAY STATE
	public enum CommentsDisplayState {COMMENTS_FOR_ME, COMMENTS_BY_ME, ALL_COMMENTS}; 

	// define one variable for each dashboard editor state
	private MyProjectsDisplayState myProjectsState;
	/**
	 * Non-null after construction because every loader ends in a default branch; a setter called
	 * with null stores null and notifies.
	 */
	private RecentUpdateDisplayState recentUpdateState;
	private ReviewsDisplayState reviewsState;
	private CommentsDisplayState commentsState;
	
	//Keep track of listeners
	private ListenerList myProjectListeners = new ListenerList ();
	/**
	 * One list per section, so a listener hears only about the section it was added to.
	 */
	private ListenerList recentUpdateListeners = new ListenerList ();
	private ListenerList reviewsListeners = new ListenerList ();
	private ListenerList commentsListeners = new ListenerList ();
	
	
	/**
	 * The plugin's default instance must exist here, because loadSettings reads its preferences.
	 */
	private UserDashboardSettings() {
		loadSettings();
	}
	
	public void addMyProjectsStateListener(DisplayStateListener listener){
		myProjectListeners.add(listener);
	}
	
	public void addReviewListener(DisplayStateListener listener){
		reviewsListeners.add(listener);
	}
	
	public void addCommentListener(DisplayStateListener listener){
		commentsListeners.add(listener);
	}
	
	public void addRecentUpdateStateListener(DisplayStateListener listener){
		recentUpdateListeners.add(listener);
	}
	
	public MyProjectsDisplayState getMyProjectsDisplayState(){
		return myProjectsState;
	}
	
	public RecentUpdateDisplayState getRecentUpdatDisplayState(){
		return recentUpdateState;
	}
	
	private void loadSettings(){
		
		Preferences preferences = RDMUIExplorerPlugin.getDefault().getPluginPreferences();
		
		loadRecentUpdatesDisplaySettings(preferences);
		
		loadMyProjectsDisplaySettings(preferences);
		
		loadReviewsDisplaySettings(preferences);	
		
		loadCommentsDisplaySettings(preferences);
	}

	
	
	/**
	 * Example: a stored value of table gives TABLE; an unset preference, which reads as an empty
	 * string, or Table in another case gives DETAILED_LIST, since equals is case-sensitive.
	 */
	private void loadRecentUpdatesDisplaySettings(Preferences preferences) {
		String preferenceValue;
		preferenceValue = preferences.getString(RECENT_UPDATE_DISPLAY_STATE_PREF);
		
		if(TABLE.equals(preferenceValue)){
			recentUpdateState = RecentUpdateDisplayState.TABLE;
		}
		else {
			//if it is anything other than table default to detailed list
			recentUpdateState = RecentUpdateDisplayState.DETAILED_LIST;
		}
	}
	
	/**
	 * Only the exact string less selects LESS; anything else, including an unset preference, gives
	 * MORE.
	 */
	private void loadMyProjectsDisplaySettings(Preferences preferences) {
		String preferenceValue;
		preferenceValue = preferences.getString(MY_PROJECTS_DISPLAY_STATE_PREF);											
		
		if(LESS.equals(preferenceValue)){
			myProjectsState = MyProjectsDisplayState.LESS;
		}
		else {
			//if it is anything other than less default to more
			myProjectsState = MyProjectsDisplayState.MORE;
		}
	}
	
	/**
	 * myReviews and activeReviews are matched exactly; allReviews, an unset preference or any
	 * other value maps to ALL_REVIEWS.
	 */
	private void loadReviewsDisplaySettings(Preferences preferences){											
		String preferenceValue = preferences.getString(REVIEWS_DISPLAY_STATE_PREF);
		
		if (MY_REVIEWS.equals(preferenceValue)) {
			reviewsState = ReviewsDisplayState.MY_REVIEWS;
		} else if (ACTIVE_REVIEWS.equals(preferenceValue)) {
			reviewsState = ReviewsDisplayState.ACTIVE_REVIEWS;
		} else {
			reviewsState = ReviewsDisplayState.ALL_REVIEWS;
		}
	}
	
	/**
	 * commentsByMe and commentsForMe are matched exactly; anything else maps to ALL_COMMENTS.
	 */
	private void loadCommentsDisplaySettings(Preferences preferences){											
		String preferenceValue = preferences.getString(COMMENTS_DISPLAY_STATE_PREF);
		
		if(COMMENTS_BY_ME.equals(preferenceValue)){
			commentsState = CommentsDisplayState.COMMENTS_BY_ME;
		}
		else if(COMMENTS_FOR_ME.equals(preferenceValue)){
			commentsState = CommentsDisplayState.COMMENTS_FOR_ME;
		}
		else{
			commentsState = CommentsDisplayState.ALL_COMMENTS;
		}
	}
	
	
	/**
	 * Loops over the array from getListeners, so listeners added or removed during a callback do
	 * not disturb this pass; the cast holds because the add methods accept only
	 * DisplayStateListener.
	 */
	private void notifyListeners(ListenerList listeners, Object newState){
		Object[] array = listeners.getListeners ();
        for (int i = 0; i < array.length; i++) {
            DisplayStateListener listener = (DisplayStateListener) array[i];
            listener.displayStateChanged (newState);
        }
	}
	
	public void removeReviewsListener(DisplayStateListener listener){
		reviewsListeners.remove(listener);
	}
	
	public void removeCommentsListener(DisplayStateListener listener){
		commentsListeners.remove(listener);
	}
	
	public void removeMyProjectStateListener(DisplayStateListener listener){
		myProjectListeners.remove(listener);
	}
	
	public void removeRecentUpdateListener(DisplayStateListener listener){
		recentUpdateListeners.remove(listener);
	}
	
	//stores the recent update and my projects states in the plugin preferences
	public void saveSettings(){
		// Only sets values on the preference object; nothing here flushes the store.
		Preferences preferences = RDMUIExplorerPlugin.getDefault().getPluginPreferences();
		String value = null;		
		
		// A null state fails this equals test and is written as detailedList; a null project state
		// is likewise written as more.
		if(RecentUpdateDisplayState.TABLE.equals(recentUpdateState)) {
			value = TABLE;
		}
		else {
			value = DETAILED_LIST;
		}
		preferences.setValue(RECENT_UPDATE_DISPLAY_STATE_PREF, value);

		if(MyProjectsDisplayState.LESS.equals(myProjectsState)) {
			value = LESS;
		}
		else {
			value = MORE;
		}
		preferences.setValue(MY_PROJECTS_DISPLAY_STATE_PREF, value);
	}
	
	/**
	 * Enum values compare by identity, so passing the current value is a no-op; listeners run
	 * synchronously on the caller's thread.
	 */
	public void setMyProjectsDisplayState(MyProjectsDisplayState newState){
		if(newState != myProjectsState){
			myProjectsState = newState;
			notifyListeners(myProjectListeners, myProjectsState);
		}
	}
	
	public void setRecentUpdateDisplayState(RecentUpdateDisplayState newState){
		if(newState != recentUpdateState){
			recentUpdateState = newState;
			notifyListeners(recentUpdateListeners, recentUpdateState);
		}
	}
	
	public void setReviewsDisplayState(ReviewsDisplayState newState){
		if(newState != reviewsState){
			reviewsState = newState;
			notifyListeners(reviewsListeners, reviewsState);
		}
	}
	
	public void setCommentsDisplayState(CommentsDisplayState newState){
		if(newState != commentsState){
			commentsState = newState;
			notifyListeners(commentsListeners, commentsState);
		}
	}
	
	public ReviewsDisplayState getReviewsDisplayState(){
		return reviewsState;
	}	
	
	public CommentsDisplayState getCommentsDisplayState(){
		return commentsState;
	}
	
}
