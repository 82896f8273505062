/*
 * Checked exception that can be built with or without a message, adding no fields or behaviour
 * beyond Exception.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

public class RecentFeedsNotYetInitializedException extends Exception {
	/**
	 * A fixed serial version keeps serialized instances readable when the class is recompiled.
	 */
	private static final long serialVersionUID = 4907351257910687912L;
  
	public RecentFeedsNotYetInitializedException(String message) {
		super(message);
	}

	public RecentFeedsNotYetInitializedException() {
		super();
	}

   
	
}
