/*
 * A resource event for reviews that hands its URL, content type and event type straight to
 * ResourceEvent.
 */
package com.ibm.rdm.review;

import com.ibm.rdm.repository.client.listener.ResourceEvent;

import java.net.URL;

public class ReviewEvent extends ResourceEvent {
	public ReviewEvent(URL url, String contentType, int eventType){
		super(url, contentType, eventType);
	}
}
