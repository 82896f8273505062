/*
 * Binds localized texts for compact views to public static String fields through Eclipse NLS. The
 * static initializer loads the messages bundle from this package and assigns each property to the
 * field with the same name, so field names must match the bundle keys exactly.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import org.eclipse.osgi.util.NLS;

public class CompactMessages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.compact.internal.info.messages"; //$NON-NLS-1$

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, CompactMessages.class);
    }

    /**
     * Private, so the class is used only through its static fields.
     */
    private CompactMessages() {
    }
    
    // Messages for compact artifacts
	
    public static String Baseline_Name;
    public static String Baseline_Created;
    public static String Baseline_Artifacts;
    public static String Baseline_Collections;
    public static String Collection_More;
    
    public static String CommentSection_Comments;
    public static String CommentSection_SinceYesterday;
    
    public static String LinkSection_Links;
    public static String LinkSection_Inaccessible;
    
    public static String LocationSection_Location;
    public static String LocationSection_Public;
    public static String LocationSection_Private;
    
    public static String Project_Summary;
    public static String Project_Description;
    public static String Project_Members;
    
    /**
     * Filled by name from the bundle; renaming a field without renaming its key leaves it holding
     * NLS's missing-message text instead.
     */
    public static String Review_Review;
    public static String Review_YourRole;
    public static String Review_NotAReviewer;
    public static String Review_Approver;
    public static String Review_OptionalReviewer;
    public static String Review_Reviewer;
    public static String Review_DueBy;
    public static String Review_CreatedBy;
    public static String Review_LastModified;
    public static String Review_ArtifactsInReview;
    
    public static String Resource_Gone;
}
