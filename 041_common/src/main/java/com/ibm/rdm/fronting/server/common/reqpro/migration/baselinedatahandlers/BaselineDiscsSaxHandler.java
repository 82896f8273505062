package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatahandlers;

import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.DiscGroup;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.DiscReq;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.DiscUser;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Discussion;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Project;

import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Handler implementation for Baseline.XML.
 * 
 * Handler parses the Baseline project discussion entries
 * 
 */



public class BaselineDiscsSaxHandler extends DefaultHandler {
	/** Initialize logging */
	protected Log m_oLogger = LogFactory.getLog(BaselineDiscsSaxHandler.class);
	

	protected Project a_oBaselineProject;
	protected Discussion a_oProjDiscussion;
	protected DiscUser a_oDiscUser;
	protected DiscGroup a_oDiscGroup;
	protected DiscReq a_oDiscReq;
	private Discussion a_oDiscReply;
	protected Discussion a_oParentDisc;
	protected TreeMap a_oDiscReplyParents;
	
	
	private int iProjElementCounter;
	protected int iProjDiscInfoElementCounter;
	private int iProjDiscUserElementCounter;
	private int iProjDiscGroupElementCounter;
	private int iProjDiscReqElementCounter;
	protected int iProjDiscReplyLevel;
	protected int fElementDepth;
	


	protected StringBuffer a_sElemChars;
	protected String a_sRawElement;
	
	private final String REQ_DISCS_ELEM_NAME_PHASE_ONE = "Discussions";
	private final String REQ_DISCS_ELEM_NAME_PHASE_TWO = "Discs";
	
	private final String REQ_DISC_STATUS_ELEM_NAME_PHASE_ONE = "Status";

	private final String REQ_DISC_PRIORITY_ELEM_NAME_PHASE_ONE = "Priority";
	

	private final String REQ_DISC_HAS_REPLY_ELEM_NAME_PHASE_ONE = "HasReply";
	protected final String REQ_DISC_REPLIES_ELEM_NAME_PHASE_ONE = "Replies";

	private final String REQ_DISC_REQS_ELEM_NAME_PHASE_TWO = "DiscReqs";

	private final String REQ_DISC_RESTRICTED_ELEM_NAME_PHASE_ONE = "Restricted";
	private final String REQ_DISC_RESTRICTED_ELEM_NAME_PHASE_TWO = "Restrict";
	
	private final String REQ_DISC_USERS_ELEM_NAME_PHASE_ONE = "DiscUsers";
	private final String REQ_DISC_USERS_ELEM_NAME_PHASE_TWO = "DUsers";
	
	private final String REQ_DISC_GROUPS_ELEM_NAME_PHASE_ONE = "DiscGroups";
	private final String REQ_DISC_GROUPS_ELEM_NAME_PHASE_TWO = "DGroups";

	private final String REQ_DISC_READ_ELEM_NAME_PHASE_ONE = "DiscRead";
	private final String REQ_DISC_READ_ELEM_NAME_PHASE_TWO = "DRead";
	
	/**
	 * Create an undefined SAX Handler.
	 */

	public BaselineDiscsSaxHandler() {
		this.a_oBaselineProject = null;
	}

	/**
	 * Set the baseline project to be populated
	 * 
	 * @param oBaselineRoot
	 *            baseline project root to be populated
	 */
	public void setBaselineRoot(Project oBaselineRoot) {
		this.a_oBaselineProject = oBaselineRoot;
	}

	/**
	 * Receive notification of the beginning of the document. Resets the parsing state.
	 */
	public void startDocument() throws SAXException {
		// Clearing every counter and reference here lets one handler instance parse more than one
		// document.
		this.fElementDepth = 0;
		this.a_oProjDiscussion = null;
		this.a_oDiscUser = null;
		this.a_oDiscGroup = null;	
		this.a_oDiscReply = null;
		this.a_oParentDisc = null;
		this.a_oDiscReplyParents = null;
		this.a_sElemChars = null;
		this.a_sRawElement = null;
		this.iProjElementCounter = 0;
		this.iProjDiscInfoElementCounter = 0;
		this.iProjDiscUserElementCounter = 0;
		this.iProjDiscGroupElementCounter = 0;
		this.iProjDiscReplyLevel = 0;
	}

	/**
	 * Receive notification of a processing instruction. The Parser will invoke this method once for each processing instruction found. Note that processing
	 * instructions may occur before or after the main document element. It is guaranteed to be ignored.
	 */
	public void processingInstruction(String target, String data) throws SAXException { /* ignore */
	}

	/**
	 * Receive notification of the start of an element. SAX handler implementation. Exposes raw and local tags. Contiguous character data is reset to disallow
	 * mixed content models.
	 * 
	 * @param uri
	 *            namespace uri
	 * @param local
	 *            local tag name
	 * @param raw
	 *            raw element tag
	 * @param attrs
	 *            attribute set for the current element
	 */
	public void startElement(String uri, String local, String raw, Attributes attrs) throws SAXException {

		// The current element name is kept for the name checks in processDiscStartElement and
		// processReqDiscInfo.
		this.a_sRawElement = raw;
		// The buffer is replaced at every element start, so a parent's end sees only the text
		// after its last child.
		this.a_sElemChars = new StringBuffer(128);

			// Depth is increased before dispatch, so the handlers see the depth of the element
			// that is opening. The root element is depth 1.
			this.fElementDepth++;
		/*
		 * Call a root element depth sensitive startElement method
		 */

		if (fElementDepth==2)
			processRootElementStart();
		
		if (fElementDepth>=3) 
			processDiscStartElement();
	}

	/*
	 * Takes care of collecting element content. Called incrementally by the parser. [non-Javadoc]
	 * 
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		a_sElemChars.append(ch, start, length);
	}

	/*
	 * Elements that contain only whitespace are ignored.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	/**
	 * Receive notification of the end of an element. The SAX parser will invoke this method at the end of every element in the XML document; there will be a
	 * corresponding startElement() event for every endElement() event (even when the element is empty).
	 * 
	 * @see #startElement
	 * @param uri
	 *            The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being performed.
	 * @param localName
	 *            The local name (without prefix), or the empty string if Namespace processing is not being performed.
	 * @param raw
	 *            The raw XML 1.0 name (with prefix), or the empty string if raw names are not available.
	 */
	public void endElement(String uri, String local, String raw) throws SAXException {

		// At endElement the name is stored before processing, so the Replies check sees the
		// closing element.
		this.a_sRawElement = raw;
		
		if (fElementDepth==2)//Is end of root element
			populateRoot();
		
		if (fElementDepth>=3) 
			processReqDiscInfo();
		
		// Depth is decreased only after processing, so end handlers see the same depth the element
		// had at its start.
		this.fElementDepth--;
	}

	/*
	 * Counts root level entries
	 */
	private void processRootElementStart() {
		iProjElementCounter++;
	}

	/*
	 * Packs data into the root object. Does nothing here; derived classes may override it
	 */
	protected void populateRoot() {}

	/*
	 * Processing the start element 
	 */
	private void processDiscStartElement() {
		
		// Relative depth removes two levels for each open reply level, one for the Replies element
		// and one for the nested Discussion element. So 3 is a discussion record, 4 is one of its
		// fields, 5 is an item in a list field and 6 is a field of that item. For example, a reply
		// field at depth 6 with reply level 1 gives 6 - 2 = 4.
		if (fElementDepth - (2 * iProjDiscReplyLevel) == 4 )	
			this.iProjDiscInfoElementCounter++;
		/*
		 * Hunt for elements that are expected to be present in a Discussion Entry in the XML.
		 *  Here we take care of the optional DISC Status and Priority entries that can be removed form their respective controlled lists in RequisitePro 
		 */
		if (fElementDepth - (2 * iProjDiscReplyLevel) == 4 )
		{
			// Status, Priority, Restricted, HasReply and the list fields may be absent. When the
			// element at a slot does not match, the method calls itself, which advances the
			// counter to the next slot and tests again. For example, with no Status or Priority,
			// Restricted arrives as the 7th field, the counter moves 7 to 8 to 9, and it is then
			// stored as Restricted. The order of these checks must follow the field order.
			if (iProjDiscInfoElementCounter==7 && !this.a_sRawElement.equals(REQ_DISC_STATUS_ELEM_NAME_PHASE_ONE))
			{
				processDiscStartElement();
				return;
			}
			if (iProjDiscInfoElementCounter==8 && !this.a_sRawElement.equals(REQ_DISC_PRIORITY_ELEM_NAME_PHASE_ONE))
			{
				processDiscStartElement();
				return;
			}
			if (iProjDiscInfoElementCounter==9 && !this.a_sRawElement.equals(REQ_DISC_RESTRICTED_ELEM_NAME_PHASE_TWO) && !this.a_sRawElement.equals(REQ_DISC_RESTRICTED_ELEM_NAME_PHASE_ONE))
			{
				processDiscStartElement();
				return;
			}
			
			if (iProjDiscInfoElementCounter==12 && !this.a_sRawElement.equals(REQ_DISC_HAS_REPLY_ELEM_NAME_PHASE_ONE))
			{
				processDiscStartElement();
				return;
			}
			if (iProjDiscInfoElementCounter==13 && !this.a_sRawElement.equals(REQ_DISC_USERS_ELEM_NAME_PHASE_TWO) && !this.a_sRawElement.equals(REQ_DISC_USERS_ELEM_NAME_PHASE_ONE))
			{
				processDiscStartElement();
				return;
			}
			if (iProjDiscInfoElementCounter==14 && !this.a_sRawElement.equals(REQ_DISC_GROUPS_ELEM_NAME_PHASE_TWO) && !this.a_sRawElement.equals(REQ_DISC_GROUPS_ELEM_NAME_PHASE_ONE))
			{
				processDiscStartElement();
				return;
			}
			if (iProjDiscInfoElementCounter==15 && !this.a_sRawElement.equals(REQ_DISC_READ_ELEM_NAME_PHASE_TWO) && !this.a_sRawElement.equals(REQ_DISC_READ_ELEM_NAME_PHASE_ONE))
			{
				processDiscStartElement();
				return;
			}
			if (iProjDiscInfoElementCounter==16 && !this.a_sRawElement.equals(REQ_DISC_REPLIES_ELEM_NAME_PHASE_ONE))
			{
				processDiscStartElement();
				return;
			}
			// Slot 17 is the last check, so an unexpected element here leaves the counter at 17
			// without recursing further.
			if (iProjDiscInfoElementCounter==17 && !this.a_sRawElement.equals(REQ_DISC_REQS_ELEM_NAME_PHASE_TWO))
			{
				processDiscStartElement();
				return;
			}
		}
			
		/* **************************************************
		 * If we get a Replies Entry then increment Reply Depth
		 * **************************************************
		 */
		if (this.a_sRawElement.equals(REQ_DISC_REPLIES_ELEM_NAME_PHASE_ONE))
		{
			this.iProjDiscReplyLevel++;
			// The parent saved for each level lets the close of Replies restore the outer
			// discussion.
			this.a_oParentDisc = this.a_oProjDiscussion;
			// This assumes a top-level discussion at depth 3 has already created the map.
			this.a_oDiscReplyParents.put(new Integer(this.iProjDiscReplyLevel),this.a_oParentDisc);
		}
		/* **************************************************
		 * If we get Discussion Entry then reset Disc Info Entry counter
		 * Note: this is not a reply but Discussion hanging off the ReqSet
		 * **************************************************
		 */
		if (fElementDepth - (2 * iProjDiscReplyLevel) == 3 )
		{
			// A new map is created only for top-level discussions, so reply parents never leak
			// between separate top-level entries.
			if (fElementDepth==3)
			{
				this.iProjDiscInfoElementCounter=0;
				this.a_oProjDiscussion= new Discussion();
				this.a_oDiscReplyParents = new TreeMap();
			}
			
			// A reply discussion starts its own field count. The parent's count is restored to 16
			// when Replies closes.
			if (fElementDepth>3 && iProjDiscReplyLevel>0) //Is this a reply
			{
				this.a_oProjDiscussion= new Discussion();
				this.iProjDiscInfoElementCounter=0;
					
			}
		}		
		
		/* **************************************************
		 * Reset DiscUser Counters when we are looking at Discussion entries
		 * **************************************************
		 */
		if (fElementDepth - (2 * iProjDiscReplyLevel) == 6 )
		{

			/*
			 * Discussion users or read list element
			 */
			if (this.iProjDiscInfoElementCounter==13 || this.iProjDiscInfoElementCounter==15)
			{
				// A new item object is created only on its first child field. The counter goes
				// back to 0 when the item element closes, so each item gets a fresh object.
				// DiscRead items share this counter and object field with DiscUsers.
				if (this.iProjDiscUserElementCounter==0)
					this.a_oDiscUser = new DiscUser();
				this.iProjDiscUserElementCounter++;
			}

			/*
			 * Discussion group list element
			 */
			if (this.iProjDiscInfoElementCounter==14)
			{
				if (this.iProjDiscGroupElementCounter==0)
					this.a_oDiscGroup = new DiscGroup();
				this.iProjDiscGroupElementCounter++;
			}
			
			
			/*
			 * Discussion requirement list element
			 */
			if (this.iProjDiscInfoElementCounter==17)
			{
				if (this.iProjDiscReqElementCounter==0)
					this.a_oDiscReq = new DiscReq();
				this.iProjDiscReqElementCounter++;
			}
		}
	}
	
	/*
	 * Puts discussion entries after EndElement Notification
	 */
	protected void processReqDiscInfo() {

		/*
		 * Processing Discussion Entries
		 */
		if (fElementDepth - (2 * iProjDiscReplyLevel) >= 4)
		{

			// The slot number alone decides which setter runs. The character buffer holds only the
			// text gathered since the last startElement, so the text is right for leaf fields
			// only.
			switch (this.iProjDiscInfoElementCounter) {
				/* DISCID   				--> 1     ------- >Discussion Entry*/
				case 1: {
					// Only the ID is trimmed and parsed. Text that is not numeric throws
					// NumberFormatException and stops the parse.
					this.a_oProjDiscussion.setDiscID(Integer.parseInt(this.a_sElemChars.toString().trim()) );
					break;
				}
				/* Subject   				--> 2     ------- >Discussion Entry*/
				case 2: {
					this.a_oProjDiscussion.setSubject(this.a_sElemChars.toString());
					break;
				}
				/* Description 				--> 3     ------- >Discussion Entry*/
				case 3: {
					this.a_oProjDiscussion.setDescription(this.a_sElemChars.toString());
					break;
				}
				/* AuthorID      			--> 4     ------- >Discussion Entry*/
				case 4: {
					this.a_oProjDiscussion.setAuthorID(this.a_sElemChars.toString());
					break;
				}
				/* AuthorName 				--> 5     ------- >Discussion Entry*/
				case 5: {
					this.a_oProjDiscussion.setAuthorName(this.a_sElemChars.toString());
					break;
				}
				/* Date 					--> 6     ------- >Discussion Entry*/
				case 6: {
					this.a_oProjDiscussion.setDate(this.a_sElemChars.toString());
					break;
				}
				/* Status 					--> 7     ------- Optional > Discussion Entry*/
				case 7: {
					this.a_oProjDiscussion.setStatus(this.a_sElemChars.toString());;
					break;
				}
				/* Priority 				--> 8     ------- Optional >Discussion Entry*/
				case 8: {
					this.a_oProjDiscussion.setPriority(this.a_sElemChars.toString());
					break;
				}
				/* Restricted        		--> 9   ------- >Discussion Entry*/
				case 9: {
					this.a_oProjDiscussion.setRestricted(this.a_sElemChars.toString());
					break;
				}
				
				/* RootID        			--> 10   ------- >Discussion Entry*/
				case 10: {
					this.a_oProjDiscussion.setRootID(this.a_sElemChars.toString());
					break;
				}
				
				/* ParentID        			--> 11   ------- >Discussion Entry*/
				case 11: {
					this.a_oProjDiscussion.setParentID(this.a_sElemChars.toString());
					break;
				}
								
				/* HasReplies        		--> 12   ------- Optional>Discussion Entry*/
				case 12: {
					// Only the presence of the element matters, so its text is ignored.
					this.a_oProjDiscussion.setHasRepply(true);
					break;
				}
				
				/* DiscUsers        		--> 13  ------- Discussion Entry*/
				case 13: {
					processDiscUsers();
					break;
				}	
				/* DiscGroups        		--> 14  ------- Discussion Entry*/
				case 14: {
					processDiscGroups();
					break;
				}
				
				/* DiscRead        			--> 15   ------- Discussion Entry*/
				case 15: {
					// DiscRead has the same item layout as DiscUsers, so the same handler is used.
					// It adds to the read list when the slot is 15.
					processDiscUsers();
					break;
				}	
				
				/* DiscReq        			--> 17   ------- Discussion Entry*/
				case 17: {
					processDiscReq();
					break;
				}	
								
						
				/* Replies*************************************************************************************** Done when last reply element is incremented to 16 so this is never hit*/

			}
		}		
		
		

		 
		/* **************************************************
		 * If we get a Replies Entry then decrement Reply Depth
		 * **************************************************
		 */
		if (this.a_sRawElement.equals(REQ_DISC_REPLIES_ELEM_NAME_PHASE_ONE) && iProjDiscReplyLevel>0)
		{
			// The parent is moved only when a level still remains after this one. At level 1 the
			// parent pointer is left as it is.
			if (iProjDiscReplyLevel>1)
				this.a_oParentDisc = (Discussion)this.a_oDiscReplyParents.get(new Integer(this.iProjDiscReplyLevel-1));							
			
			// The discussion that owned this Replies element becomes current again. This lets the
			// fields after it, such as DiscReqs, land on the outer record.
			this.a_oProjDiscussion = (Discussion)this.a_oDiscReplyParents.get(new Integer(this.iProjDiscReplyLevel));			
			this.iProjDiscReplyLevel--;
			
			// Setting the counter to 16 means the next sibling field increments it to 17, which is
			// DiscReqs.
			this.iProjDiscInfoElementCounter=16;
		}
		
		/* **************************************************
		 * If we are done with the discussion record then add it to the project or to its parent discussion
		 * **************************************************
		 */
		if (fElementDepth - (2 * iProjDiscReplyLevel) == 3 )
		{
			// Only top-level discussions are attached to the project. Replies are attached to
			// their parent below.
			if (fElementDepth==3)
			{
				this.a_oBaselineProject.addDiscussion(this.a_oProjDiscussion);			
				this.iProjDiscInfoElementCounter=0;
			}
			// This means a reply record (relative depth 3) is closing directly inside its level.
			if ((iProjDiscReplyLevel>0 && fElementDepth - (2 * (iProjDiscReplyLevel-1)) ==5 ))
			{
				if (this.a_oParentDisc!=null)
					this.a_oParentDisc.addDiscReply(this.a_oProjDiscussion);								
				this.iProjDiscInfoElementCounter=0;
			}
		}		
		
	}

	/*
	 * Processing Discussion Entries
	 */
	protected void processDiscUsers() {
		// Relative depth 6 means a field inside a user item. The switch depends on the item
		// counter that processDiscStartElement has already advanced.
		if ((this.iProjDiscInfoElementCounter==13 || this.iProjDiscInfoElementCounter==15) && fElementDepth - (2* iProjDiscReplyLevel) == 6)
		{

		switch (this.iProjDiscUserElementCounter) {
			/* DiscUserID   				--> 1             */
			case 1: {
				this.a_oDiscUser.setDiscUserID(this.a_sElemChars.toString().trim());
				break;
			}
			/* Discussion UserNAme   				--> 2             */
			case 2: {
				this.a_oDiscUser.setDiscUserName(this.a_sElemChars.toString());
				break;
			}
			
			/* Discussion read ***************************************************************************************Done when last element is incremented to 3 so this is never hit*/
			/* Discussion Users ***************************************************************************************Done when last element is incremented to 3 so this is never hit*/
				

		 }
		}
		// If this is Discussion User or Read Element
		if (this.iProjDiscInfoElementCounter==13 && fElementDepth - (2* iProjDiscReplyLevel) == 5)
		{
			// Relative depth 5 is the close of a user item element. The item is attached, and the
			// counter reset makes the next item allocate a new object.
			this.a_oProjDiscussion.addDiscUser(this.a_oDiscUser);
			this.iProjDiscUserElementCounter=0;
		}
		// The DiscRead Element is a duplicate of DiscUsers so data can be treated the same
		if (this.iProjDiscInfoElementCounter==15 && fElementDepth - (2* iProjDiscReplyLevel) == 5)
		{
			this.a_oProjDiscussion.addDiscRead(this.a_oDiscUser);
			this.iProjDiscUserElementCounter=0;
		}	
	}
	
	/*
	 * Processing Discussion Entries
	 */
	protected void processDiscGroups() {
		// This follows the same item pattern as users: depth 6 holds the field, depth 5 closes the
		// item.
		if (this.iProjDiscInfoElementCounter==14 && fElementDepth - (2* iProjDiscReplyLevel) == 6)
		{

		switch (this.iProjDiscGroupElementCounter) {
			/* DiscGroupID   				--> 1             */
			case 1: {
				this.a_oDiscGroup.setDiscGroupID(this.a_sElemChars.toString().trim());
				break;
			}
			/* Discussion Group Name   				--> 2             */
			case 2: {
				this.a_oDiscGroup.setDiscGroupName(this.a_sElemChars.toString());
				break;
			}
			
			/* Discussion Groups ***************************************************************************************Done when 3rd element is incremented to 3 so this is never hit*/
				

		 }
		}
		// If this is Discussion Group Entry
		if (this.iProjDiscInfoElementCounter==14 && fElementDepth - (2* iProjDiscReplyLevel) == 5)
		{
			this.a_oProjDiscussion.addDiscGroup(this.a_oDiscGroup);
			this.iProjDiscGroupElementCounter=0;
		}
			
	}
	
	/*
	 * Processing Discussion Entries
	 */
	protected void processDiscReq() {
		// The prefix and GUID are stored untrimmed, unlike the user and group IDs.
		if (this.iProjDiscInfoElementCounter==17 && fElementDepth - (2* iProjDiscReplyLevel) == 6)
		{

		switch (this.iProjDiscReqElementCounter) {
			/* DiscReq Prefix   				--> 1             */
			case 1: {
				this.a_oDiscReq.setDiscReqPrefix(this.a_sElemChars.toString());
				break;
			}
			/* DiscReq Guid   				--> 2             */
			case 2: {
				this.a_oDiscReq.setDiscReqGuid(this.a_sElemChars.toString());
				break;
			}
			
		 }
		}
		// If this is Discussion Requirement Entry
		if (this.iProjDiscInfoElementCounter==17 && fElementDepth - (2* iProjDiscReplyLevel) == 5)
		{
			this.a_oProjDiscussion.addDiscReq(this.a_oDiscReq);
			this.iProjDiscReqElementCounter=0;
		}
			
	}
	
	
	

	/**
	 * Receive notification of a parser warning. SAX error handler implementation.
	 * 
	 * @param ex
	 *            parse exception encountered
	 */
	public void warning(SAXParseException ex) throws SAXException {
		/* log and continue */
		m_oLogger.error("Warning occurred while parsing the baseline XML",ex);
	}

	/**
	 * Receive notification of a parser error. SAX error handler implementation.
	 * 
	 * @param ex
	 *            parser exception encountered
	 */
	public void error(SAXParseException ex) throws SAXException {
		/* log and reassert as fatal */
		m_oLogger.error("Error occurred while parsing the baseline XML",ex);
		// Rethrowing makes a recoverable error end the parse, the same as a fatal one.
		throw ex;
	}

	/**
	 * Receive notification of a serious parser error. SAX error handler implementation.
	 * 
	 * @param ex
	 *            parser exception encountered
	 */
	public void fatalError(SAXParseException ex) throws SAXException {
		/* log and reassert as fatal */
		m_oLogger.error("Fatal error occurred while parsing the baseline XML",ex);
		throw ex;
	}

	/**
	 * Receive notification of the end of the document. Releases the parsing state.
	 */
	public void endDocument() {
		// The project reference is cleared too, so setBaselineRoot must be called again before the
		// next parse.
		this.a_oBaselineProject = null;
		this.a_oProjDiscussion = null;
		this.a_oDiscUser = null;
		this.a_oDiscGroup = null;
		this.a_oDiscReq = null;
		this.a_oDiscReply = null;
		this.a_oParentDisc = null;
		this.a_oDiscReplyParents = null;
		this.a_sElemChars = null;
		this.a_sRawElement = null;
	}
}
