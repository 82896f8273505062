package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * One discussion or reply, built during parsing. Replies are Discussion objects themselves, so a
 * thread forms a tree. The string fields start as "" rather than null, except the subject, which
 * starts as null.
 */
public class Discussion {

	
	/**
	 * The ID of the Discussion.
	 */
	private int a_iDiscID;
	
	/**
	 * A string holding the Subject of the Discussion.
	 */
	private String a_sSubject;

	/**
	 * A string holding the Description of the Discussion.
	 */
	private String a_sDescription = "";

	/**
	 * The author ID of the Discussion.
	 */
	private String a_sAuthorID = "";

	/**
	 * The author name of the Discussion.
	 */
	private String a_sAuthorName = "";

	/**
	 * A string holding the Date of the Discussion.
	 */
	private String a_sDate = "";

	/**
	 * The status of the Discussion.
	 */
	private String a_sStatus = "";

	/**
	 * The priority of the Discussion.
	 */
	private String a_sPriority = "";

	/**
	 * The restriction of the Discussion.
	 */
	private String a_sRestricted = "";
	
	/**
	 * The root ID of the Discussion.
	 */
	private String a_sRootID = "";
	
	/**
	 * The parent ID of the Discussion.
	 */
	private String a_sParentID = "";
	
	/**
	 * Whether the Discussion has replies.
	 */
	private boolean a_bHasRepply;

	/**
	 * List of Users with whom the Discussion is shared.
	 * obj = DiscUser
	 */
	private List<DiscUser>	a_oDiscUsers;
	
	/**
	 * List of Users Who have read the Discussion.
	 * obj = DiscUser
	 */
	private List<DiscUser> a_oDiscRead;

	/**
	 * List of User Groups with whom the Discussion is shared.
	 * obj = DiscGroup
	 */
	private List<DiscGroup> a_oDiscGroups;
	
	/**
	 * List of requirements with whom the Discussion is associated.
	 * obj = DiscReq
	 */
	private List<DiscReq> a_oDiscReqs;

	/**
	 * List of replies of the Discussion.
	 * obj = Discussion
	 */
	private List<Discussion> a_oReplies;

	
	/**
	 * Constructor
	 */
	public Discussion() {
		// Every list is created here, so the getters and add methods never meet a null list.
		a_oDiscUsers = new ArrayList<DiscUser>();
		// The read list holds DiscUser objects, the same type as the shared-with list. The two can
		// only be told apart by which getter or add method is used.
		a_oDiscRead = new ArrayList<DiscUser>();
		a_oDiscGroups = new ArrayList<DiscGroup>();
		a_oDiscReqs = new ArrayList<DiscReq>();
		a_oReplies = new ArrayList<Discussion>();
	}

	/**
	 * This method gets  the ID of the Discussion.
	 * 
	 * @return An int holding the ID of the Discussion.
	 */
	public int getDiscID(){
		// The ID is an int and reads 0 until it is set. The root and parent IDs are Strings, so
		// comparing this ID with them needs a conversion.
		return a_iDiscID;
	}
	
	/**
	 * This method gets  the Subject of the Discussion.
	 * 
	 * @return A String holding the Subject of the Discussion.
	 */
	public String getSubject(){
		// Unlike the other String fields, this one starts as null. Callers should check it before
		// use when no subject was set.
		return a_sSubject;
	}

	/**
	 * This method gets  the Description of the Discussion.
	 * 
	 * @return A String holding the Description of the Discussion.
	 */
	public String getDescription(){
		return a_sDescription;
	}
	
	/**
	 * This method gets  the AuthorID of the Discussion.
	 * 
	 * @return A String holding the AuthorID of the Discussion.
	 */
	public String getAuthorID(){
		return a_sAuthorID;
	}
	
	/**
	 * This method gets  the AuthorName of the Discussion.
	 * 
	 * @return A String holding the AuthorName of the Discussion.
	 */
	public String getAuthorName(){
		return a_sAuthorName;
	}

	/**
	 * This method gets  the Date of the Discussion.
	 * 
	 * @return A String holding the Date of the Discussion.
	 */
	public String getDate(){
		return a_sDate;
	}

	/**
	 * This method gets  the Status of the Discussion.
	 * 
	 * @return A String holding the Status of the Discussion.
	 */
	public String getStatus(){
		return a_sStatus;
	}

	/**
	 * This method gets  the Priority of the Discussion.
	 * 
	 * @return A String holding the Priority of the Discussion.
	 */
	public String getPriority(){
		return a_sPriority;
	}
	
	/**
	 * This method gets  the Restricted status of the Discussion.
	 * 
	 * @return A String holding the Restricted status of the Discussion.
	 */
	public String getRestricted(){
		return a_sRestricted;
	}

	/**
	 * This method gets  the RootID of the Discussion.
	 * 
	 * @return A String holding the RootID of the Discussion.
	 */
	public String getRootID(){
		// An empty string, not null, is the unset value here until setRootID is called.
		return a_sRootID;
	}
	
	/**
	 * This method gets  the ParentID of the Discussion.
	 * 
	 * @return A String holding the ParentID of the Discussion.
	 */
	public String getParentID(){
		// As with the root ID, "" means no parent ID was set.
		return a_sParentID;
	}
	
	/**
	 * This method gets  the HasRepply status of the Discussion.
	 * 
	 * @return A boolean holding the HasRepply status of the Discussion.
	 */
	public boolean getHasRepply(){
		// This returns only the stored flag. To learn whether replies were actually attached,
		// check getDiscReplies().isEmpty().
		return a_bHasRepply;
	}
	
	/**
	 * This method gets  the Users with whom the Discussion is shared.
	 * 
	 * @return A list(DiscUser) holding the Users of the Discussion.
	 */
	public List<DiscUser> getDiscUsers(){
		// This returns the live list, not a copy; changes a caller makes to it change the
		// Discussion.
		return a_oDiscUsers;
	}
	
	/**
	 * This method gets the Users who have Read the Discussion.
	 * 
	 * @return A list(DiscUser) holding the Users who have Read of the Discussion.
	 */
	public List<DiscUser> getDiscRead(){
		// This is the live list, as with getDiscUsers, so a caller's changes show up in the
		// Discussion.
		return a_oDiscRead;
	}
	
	/**
	 * This method gets  the User Groups with whom the Discussion is shared.
	 * 
	 * @return A list(DiscGroup) holding the Users Groups of the Discussion.
	 */
	public List<DiscGroup> getDiscGroups(){
		// Also a live list, not a copy.
		return a_oDiscGroups;
	}
	
	/**
	 * This method gets  the requirements with whom the Discussion is associated.
	 * 
	 * @return A list(DiscReq) holding the requirements of the Discussion.
	 */
	public List<DiscReq> getDiscReqs(){
		// Also a live list; addDiscReq and addAllDiscReqs append to this same list.
		return a_oDiscReqs;
	}
	
	/**
	 * This method gets  the replies of a Discussion.
	 * 
	 * @return A list(Discussion) holding the replies of aDiscussion.
	 */
	public List<Discussion> getDiscReplies(){
		// The live reply list; a reply added here is also seen through addDiscReply, and the
		// reverse holds too.
		return a_oReplies;
	}


	/**
	 * This method sets the ID of the Discussion
	 * 
	 * @param iDiscID
	 */
	public void setDiscID( int iDiscID) {
		// No uniqueness is checked, so two Discussions can end up with the same ID.
		this.a_iDiscID = iDiscID;
		return;
	}
	
	/**
	 * This method sets the Subject of the Discussion
	 * 
	 * @param sSubject
	 */
	public void setSubject( String sSubject) {
		this.a_sSubject = sSubject;
		return;
	}
	
	/**
	 * This method sets the Description of the Discussion
	 * 
	 * @param sDescription
	 */
	public void setDescription( String sDescription) {
		// Passing null here undoes the "" default, so getDescription can then return null. The
		// same holds for every other String setter in this class.
		this.a_sDescription = sDescription;
		return;
	}
	
	/**
	 * This method sets the AuthorID of the Discussion
	 * 
	 * @param sAuthorID
	 */
	public void setAuthorID( String sAuthorID) {
		this.a_sAuthorID = sAuthorID;
		return;
	}
	
	/**
	 * This method sets the AuthorName of the Discussion
	 * 
	 * @param sAuthorName
	 */
	public void setAuthorName( String sAuthorName) {
		this.a_sAuthorName = sAuthorName;
		return;
	}
	
	/**
	 * This method sets the Date of the Discussion
	 * 
	 * @param sDate
	 */
	public void setDate( String sDate) {
		// The date is kept as text with no parsing or format check. Whatever form the source gave
		// is what callers get back.
		this.a_sDate = sDate;
		return;
	}
	
	/**
	 * This method sets the Status of the Discussion
	 * 
	 * @param sStatus
	 */
	public void setStatus( String sStatus) {
		this.a_sStatus = sStatus;
		return;
	}
	
	/**
	 * This method sets the Priority of the Discussion
	 * 
	 * @param sPriority
	 */
	public void setPriority( String sPriority) {
		this.a_sPriority = sPriority;
		return;
	}
	
	/**
	 * This method sets the Restricted status of the Discussion
	 * 
	 * @param sRestricted
	 */
	public void setRestricted( String sRestricted) {
		this.a_sRestricted = sRestricted;
		return;
	}
	
	/**
	 * This method sets the ParentID of the Discussion
	 * 
	 * @param sParentID
	 */
	public void setParentID( String sParentID) {
		this.a_sParentID = sParentID;
		return;
	}
	
	/**
	 * This method sets the RootID of the Discussion
	 * 
	 * @param sRootID
	 */
	public void setRootID( String sRootID) {
		this.a_sRootID = sRootID;
		return;
	}
	
	/**
	 * This method sets the HasRepply of the Discussion
	 * 
	 * @param bHasRepply
	 */
	public void setHasRepply( boolean bHasRepply) {
		// This flag is set on its own and is not kept in step with the reply list; a Discussion
		// can report replies while its list is empty, or the other way round.
		this.a_bHasRepply = bHasRepply;
		return;
	}
	
	/**
	 * This method adds an DiscUser object into the a_oDiscUsers list
	 * 
	 * @param oDiscUser
	 */
	public void addDiscUser( DiscUser oDiscUser) {
		// Entries keep the order they were added in. Duplicates and nulls are accepted because
		// nothing is checked.
		a_oDiscUsers.add( oDiscUser);
		return;
	}

	/**
	 * This method adds an DiscGroup object into the a_oDiscGroups list
	 * 
	 * @param oDiscGroup
	 */
	public void addDiscGroup( DiscGroup oDiscGroup) {
		a_oDiscGroups.add( oDiscGroup);
		return;
	}
	
	/**
	 * This method adds an DiscReq object into the a_oDiscReqs list
	 * 
	 * @param oDiscReq
	 */
	public void addDiscReq( DiscReq oDiscReq) {
		a_oDiscReqs.add( oDiscReq);
		return;
	}

	/**
	 * This method adds all the given DiscReq objects into the a_oDiscReqs list
	 * 
	 * @param oDiscReqs
	 */
	public void addAllDiscReqs( List<DiscReq> oDiscReqs) {
		// A null argument makes addAll throw NullPointerException. The given entries go after any
		// already held, in the given list's order, and duplicates are kept.
		a_oDiscReqs.addAll( oDiscReqs);
	}
	
	/**
	 * This method adds an DiscUser object into the a_oDiscRead list
	 * 
	 * @param oDiscUser
	 */
	public void addDiscRead( DiscUser oDiscUser) {
		// A user already in the read list is added again, since nothing checks for duplicates.
		a_oDiscRead.add( oDiscUser);
		return;
	}

	/**
	 * This method adds an Discussion object into the a_oReplies list
	 * 
	 * @param oDiscussion
	 */
	public void addDiscReply( Discussion oDiscussion) {
		// Replies keep the order they were added in; null and duplicate entries are accepted
		// because nothing is checked.
		a_oReplies.add( oDiscussion);
		return;
	}

}
