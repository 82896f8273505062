/*
 * Supplies localized strings for review statuses, participant roles and save outcomes. NLS fills
 * them from the com.ibm.rdm.review.model.messages bundle when the class is first loaded.
 */
package com.ibm.rdm.review.model;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rdm.review.model.messages"; //$NON-NLS-1$

	// ClientSideReviewStatus messages
	public static String Complete;
	/**
	 * NLS assigns each public static String field from the bundle key of the same name, so a
	 * renamed field needs a matching key.
	 */
	public static String Draft;
	public static String Paused;
	public static String Finalized;
	public static String Started;

	// ArtifactStatus messages
	public static String Abstained;
	public static String Approved;
	public static String Disapproved;
	public static String Not_Started;
	public static String Reviewed;
	public static String In_Progress;

	public static String ParticipantResult_Save_Failed;
	public static String ParticipantResult_Save_Worked;

	public static String ReviewServerUtil_Result_Save_Failed;
	public static String ReviewServerUtil_Results_Changed;

	// reviewer type
	public static String Approver;
	public static String Reviewer;
	public static String Optional_Reviewer;

	public static String ReviewServerUtil_Review_Save_Failed;
	public static String ReviewServerUtil_Review_Change_On_Server;


	

	
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class holds only static fields and is never instantiated.
	 */
	private Messages() {
	}
}
