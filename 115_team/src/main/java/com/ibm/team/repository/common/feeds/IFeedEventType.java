package com.ibm.team.repository.common.feeds;

/**
 * A kind of change event shown in the feeds: the change event category it stands for and how an activity stream names
 * it.
 */
public interface IFeedEventType {

	/**
	 * @return the category of the change events of this type
	 */
	String getCategoryId();

	/**
	 * @return the activity stream verb (e.g. "post", "update"), or null for the default
	 */
	String getVerb();

	/**
	 * @return the activity stream object type, or null
	 */
	String getObjectType();
}
