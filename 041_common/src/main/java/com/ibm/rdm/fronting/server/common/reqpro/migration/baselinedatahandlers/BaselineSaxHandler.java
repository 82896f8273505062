package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatahandlers;

import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.DiscGroup;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.DiscUser;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Discussion;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Document;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.FieldValue;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Group;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ListValue;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.PackageSecurity;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Project;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqDocInfo;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Requirement;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.RqPackage;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.TraceReq;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.VersionInfo;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.View;

/**
 * 
 * The BaselineSaxHandler is SAX handler to parse the baseline XML data
 * (documents, views, packages and requirements of a project).
 * The baseline info is modeled and stored in intermediate objects within
 * Migration path.
 */
public class BaselineSaxHandler extends DefaultHandler {

	/**
	 * Logs every element start, end and character chunk at info level, so log volume grows with
	 * the size of the baseline XML.
	 */
	protected Log m_oLogger = LogFactory.getLog(BaselineSaxHandler.class);
    
	/**
	 * This is a counter, it increase by one every time a new element is
	 * started. And it decreases by one every time an element ends. So if
	 * every element pair is properly matched, this counter should be zero
	 * after the parsing ends.
	 * 
	 */
	protected int fElementDepth;

	/**
	 * Root element for the base line
	 */
	protected Project a_oBaselineProject;

	/**
	 * Document element for the baseline project document
	 */
	protected Document a_oBaselineDoc;

	/**
	 * View element for the baseline View
	 */
	protected View a_oBaselineView;

	
	/**
	 * The top-level package being built. A new one is created when iPkgElementCounter is 0, and
	 * populateRoot hands it to the project when the Pkg element ends.
	 */
	protected RqPackage a_oBaselinePkg;

	/**
	 * Child package from a Pkgs section. It is added to a_oBaselinePkg at each depth-4 end while
	 * child-package routing is on.
	 */
	protected RqPackage a_oBaselineChildPkg;

	
	/**
	 * Requirement element for the baseline requirement
	 */
	protected Requirement a_oBaselineReq;

	/**
	 * PackageSecurity for the baseline project
	 */
	protected PackageSecurity a_oBaselinePackageSecurity;

	/**
	 * Group element for the package security
	 */
	protected Group a_oGroup;
	
	/**
	 * Field value element for the baseline requirement
	 */
	protected FieldValue a_oFieldValue;

	/**
	 * List value element for the baseline requirement
	 */
	protected ListValue a_oListValue;

	/**
	 * Version info element for the baseline document/requirement
	 */
	protected VersionInfo a_oReqVersionInfo;

	/**
	 * Trace requirement element for the baseline requirement
	 */
	protected TraceReq a_oTraceReq;

	/**
	 * Discussion element for the baseline requirement
	 */
	protected Discussion a_oReqDiscussion;

	/**
	 * DiscUser element for the baseline Discussion
	 */
	protected DiscUser a_oDiscUser;

	/**
	 * DiscGroup element for the baseline Discussion
	 */
	protected DiscGroup a_oDiscGroup;

	/**
	 * DiscReply element for the baseline requirement
	 */
	protected Discussion a_oDiscReply;

	/**
	 * Parent discussion of the current reply
	 */
	protected Discussion a_oParentDisc;
    
	/**
	 * Parent discussions keyed by reply level
	 */
	TreeMap a_oDiscReplyParents;

	

	/**
	 * ReqDocInfo element for the baseline requirement
	 */
	protected ReqDocInfo a_oReqDocInfo;

	
	/**
	 * Position of the current depth-2 element among the root's children. populateRoot maps 1 to
	 * GUID, 2 to Label, 3 to TimeStamp and 8 to baseline type.
	 */
	protected int iProjElementCounter;

	/**
	 * Zero means the next security element creates a new PackageSecurity. The depth-4 end resets
	 * it to 0.
	 */
	protected int iPackageSecurityCounter;

	/**
	 * Zero means no Group is open. The end of a Group at depth 5 sets it back to 0.
	 */
	protected int iPackageSecurityGroupcounter;
	
	/**
	 * Document element counter for the baseline
	 */
	protected int iDocElementCounter;

	/**
	 * View element counter for the baseline
	 */
	protected int iViewElementCounter;

	
	/**
	 * Pkg element counter for the baseline
	 */
	protected int iPkgElementCounter;

	
	/**
	 * Child Pkg element counter for the baseline
	 */
	protected int iChildPkgElementCounter;
	
	/**
	 * Requirement element counter for the baseline
	 */
	protected int iReqElementCounter;

	/**
	 * Field value element counter for the baseline requirement
	 */
	protected int iReqFieldValueElementCounter;

	/**
	 * List Value element counter for the baseline requirement
	 */
	protected int iReqListValueElementCounter;

	/**
	 * Version info element counter for the baseline document/requirement
	 */
	protected int iReqVersionInfoElementCounter;

	/**
	 * ReqDocInfo element counter for the baseline requirement
	 */
	protected int iReqDocInfoElementCounter;

	/**
	 * TraceReq element counter for the baseline requirement
	 */
	protected int iReqTraceReqElementCounter;

	/**
	 * ReqDiscInfo element counter for the baseline requirement
	 */
	protected int iReqDiscInfoElementCounter;

	/**
	 * DiscUser element counter for the baseline requirement
	 */
	protected int iReqDiscUserElementCounter;

	/**
	 * DiscGroup element counter for the baseline requirement
	 */
	protected int iReqDiscGroupElementCounter;

	/**
	 * Discussion reply level within discussion
	 */
	protected int iReqDiscReplyLevel;

	/**
	 * Recreated at every element start. Text that a parent holds before its first child is
	 * dropped, and endElement sees only the text after the last child started.
	 */
	protected StringBuffer a_sElemChars;

	/**
	 * Set on both start and end, so it names the element that triggered the current callback.
	 */
	protected String a_sRawElement;

    /**
     * Chooses which depth-3 handler runs. Set from a depth-2 element name and kept until another
     * Doc, View or Pkg changes it.
     */
    protected int m_iContainerType;
    
    
	/**
	 * These flags route depth-4 and depth-5+ elements inside a Pkg to one sub-handler.
	 * processPkgElementStart sets them by position, and populatePackage clears them as each
	 * section ends. Requirements and package security start out true, and startDocument does not
	 * reset these flags.
	 */
	protected boolean m_bIsChildPackagesInfo = false; 
	protected boolean m_bIsDocsInfo = false; 
    protected boolean m_bIsViewsInfo = false;
    protected boolean m_bIsRequirementsInfo = true;
    protected boolean m_bIsPackageSecuritysInfo = true;
    
    
    /**
     * A container type of 0 means no container has started yet, so depth-3 elements before the
     * first Doc, View or Pkg reach no handler.
     */
    public static final int DOC_CONTAINER = 1;
    public static final int VIEW_CONTAINER = 2;
    public static final int PKG_CONTAINER = 3;
    /**
     * Static and mutable, so one value is shared by every handler instance. It is read in
     * populateRoot only when compared with "Project".
     */
    public static  String BASELINE_TYPE;    

	/**
	 *  baseline  Root element
	 */

	private final String BASELINE_LABEL_ELEM_NAME_PHASE_ONE = "Label";

	private final String BASELINE_TIMESTAMP_ELEM_NAME_PHASE_ONE = "TimeStamp";

	private final String BASELINE_DESC_ELEM_NAME_PHASE_ONE = "BaselineDesc";

	private final String BASELINE_INCLUDE_HISTORY_ELEM_NAME_PHASE_ONE = "IncludeHistory";

	private final String BASELINE_INCLUDE_DISCS_ELEM_NAME_PHASE_ONE = "IncludeDiscs";

	private final String BASELINE_INLCUDE_TRACES_ELEM_NAME_PHASE_ONE = "IncludeTraces";

	
	/**
	 * baseline Doc element
	 */

	private final String BASELINE_DOC_ELEM_NAME_PHASE_ONE = "Doc";

	private final String DOC_NAME_ELEM_NAME_PHASE_ONE = "DocName";

	private final String DOC_DESCRIPTION_ELEM_NAME_PHASE_ONE = "DocDescription";

	/**
	 * Used both for Doc slot 4 and for View slot 5.
	 */
	private final String DOC_PACKAGE_GUID_ELEM_NAME_PHASE_ONE = "PackageGUID";

	/**
	 * Expected at Doc slot 19.
	 */
	private final String REQ_VERSION_LABEL_ELEM_NAME_PHASE_ONE = "VLbl";
    
	private final String PACKAGESECURITY_NAME_ELEM_NAME_PHASE_TWO = "Name";
	
	private final String PACKAGESECURITY_GROUPS_ELEM_NAME_PHASE_TWO = "Groups";
	private final String PACKAGESECURITY_GROUP_ELEM_NAME_PHASE_TWO = "Group";

	private final String PACKAGESECURITY_GUID_ELEM_NAME_PHASE_TWO = "GUID";
	
	private final String PACKAGESECURITY_PACKAGEACCESSRIGHTS_ELEM_NAME_PHASE_TWO="PackageAccessRights";
	
	private final String PACKAGESECURITY_REQUIREMENTACCESSRIGHTS_ELEM_NAME_PHASE_TWO="RequirementAccessRights";
	
	private final String PACKAGESECURITY_VIEWACCESSRIGHTS_ELEM_NAME_PHASE_TWO="ViewAccessRights";
	
	
	private final String PACKAGESECURITY_DOCUMENTACCESSRIGHTS_ELEM_NAME_PHASE_TWO="DocumentAccessRights";
	
	
	/**
	 * baseline View element
	 */

	private final String BASELINE_VIEW_ELEM_NAME_PHASE_ONE = "View";
    
    /**
     * baseline Pkg element
     */
	private final String BASELINE_PKG_ELEM_NAME_PHASE_TWO = "Pkg";
    private final String PKG_NAME_ELEM_NAME_PHASE_TWO = "PkgName";
    private final String PKG_DESC_ELEM_NAME_PHASE_TWO = "PkgDesc";
    private final String PKG_ID_ELEM_NAME_PHASE_TWO = "PkgID";
    private final String PKG_PARENT_ID_ELEM_NAME_PHASE_TWO = "ParentID";
    private final String PKG_PKGS_ELEM_NAME_PHASE_TWO = "Pkgs";
    private final String PKG_DOCS_ELEM_NAME_PHASE_TWO = "Docs";
    private final String PKG_VIEWS_ELEM_NAME_PHASE_TWO = "Views";
    private final String PKG_REQS_ELEM_NAME_PHASE_TWO = "Requirements";
    private final String PKG_PACKAGESECURITYS_ELEM_NAME_PHASE_TWO = "PackageSecurity";
    

	/**
	 * baseline Requirement element
	 */
	
	private final String REQ_PGUID_ELEM_NAME_PHASE_ONE = "PackageGUID";

	/**
	 * Requirement slot 10 accepts PGUID or PackageGUID, compared ignoring case.
	 */
	private final String REQ_PGUID_ELEM_NAME_PHASE_TWO = "PGUID";

	private final String REQ_DELTED_ELEM_NAME_PHASE_ONE = "Deleted";

	private final String REQ_HISTORY_ELEM_NAME_PHASE_ONE = "History";

	private final String REQ_FIELD_VALUES_ELEM_NAME_PHASE_ONE = "FieldValues";

	private final String REQ_FIELD_VALUES_ELEM_NAME_PHASE_TWO = "FVs";

	private final String REQ_LIST_VALUES_ELEM_NAME_PHASE_ONE = "ListValues";

	private final String REQ_LIST_VALUES_ELEM_NAME_PHASE_TWO = "LVs";

	private final String REQ_DOC_INFO_ELEM_NAME_PHASE_ONE = "ReqDocInfo";

	private final String REQ_DOC_INFO_ELEM_NAME_PHASE_TWO = "RDInfo";

	private final String REQ_DISCS_ELEM_NAME_PHASE_ONE = "Discussions";

	private final String REQ_DISCS_ELEM_NAME_PHASE_TWO = "Discs";

	private final String REQ_TRACE_TO_ELEM_NAME_PHASE_ONE = "TraceTo";

	private final String REQ_TRACE_TO_ELEM_NAME_PHASE_TWO = "TTo";

	private final String REQ_TRACE_FROM_ELEM_NAME_PHASE_ONE = "TraceFrom";

	private final String REQ_TRACE_FROM_ELEM_NAME_PHASE_TWO = "TFrom";

	private final String REQ_FIELD_NUM_VAL_ELEM_NAME_PHASE_ONE = "FieldNumericValue";

	private final String REQ_FIELD_NUM_VAL_ELEM_NAME_PHASE_TWO = "FNumVal";

	
	private final String REQ_EXT_PROJ_GUID_ELEM_NAME_PHASE_ONE = "ExtProjGUID";

	private final String REQ_EXT_PROJ_GUID_ELEM_NAME_PHASE_TWO = "EPGUID";

	private final String REQ_TRACE_STATE_ELEM_NAME_PHASE_ONE = "State";

	private final String REQ_DISC_STATUS_ELEM_NAME_PHASE_ONE = "Status";

	private final String REQ_DISC_PRIORITY_ELEM_NAME_PHASE_ONE = "Priority";

	private final String REQ_DISC_HAS_REPLY_ELEM_NAME_PHASE_ONE = "HasReply";

	private final String REQ_DISC_REPLIES_ELEM_NAME_PHASE_ONE = "Replies";

	private final String REQ_DISC_RESTRICTED_ELEM_NAME_PHASE_ONE = "Restricted";

	private final String REQ_DISC_RESTRICTED_ELEM_NAME_PHASE_TWO = "Restrict";

	private final String REQ_DISC_USERS_ELEM_NAME_PHASE_ONE = "DiscUsers";

	private final String REQ_DISC_USERS_ELEM_NAME_PHASE_TWO = "DUsers";

	private final String REQ_DISC_GROUPS_ELEM_NAME_PHASE_ONE = "DiscGroups";

	private final String REQ_DISC_GROUPS_ELEM_NAME_PHASE_TWO = "DGroups";

	private final String REQ_DISC_READ_ELEM_NAME_PHASE_ONE = "DiscRead";

	private final String REQ_DISC_READ_ELEM_NAME_PHASE_TWO = "DRead";

	/**
	 * Default Constructor
	 */
	public BaselineSaxHandler() {

		// Initialize the intermediate objects for project meta data

		a_oBaselineProject = null;

	}

	/**
	 * Method setBaselineRoot
	 * 
	 * @param oBaselineRoot
	 */
	public void setBaselineRoot(Project oBaselineRoot) {
		// This root must be set before parsing. populateRoot dereferences it without a null check,
		// and endDocument clears it, so it has to be set again before each parse.
		a_oBaselineProject = oBaselineRoot;
	}

	/**
	 * Receive notification from start of document, this is where we need to do
	 * most of our initial work
	 */
	public void startDocument() throws SAXException {

		// initialize all info we need for the first entry and element counters

		fElementDepth = 0;

		a_oBaselinePackageSecurity = null; 
		a_oGroup = null;
		 
		a_oBaselineDoc = null;
		a_oBaselineView = null;
		a_oBaselinePkg = null;
		a_oBaselineChildPkg = null;
		
		a_oBaselineReq = null;
		a_oFieldValue = null;
		a_oListValue = null;
		a_oReqVersionInfo = null;
		a_oTraceReq = null;
		a_oReqDiscussion = null;
		a_oDiscUser = null;
		a_oDiscGroup = null;
		a_oDiscReply = null;
		a_oParentDisc = null;
		// The reply-parent map is created again at each top-level discussion start. A Replies
		// element therefore works only after a discussion has started.
		a_oDiscReplyParents = null;
		a_oReqDocInfo = null;

		a_sElemChars = null;

		a_sRawElement = null;

		iProjElementCounter = 0;
		
		m_iContainerType = 0;

		iPackageSecurityGroupcounter = 0;
		iPackageSecurityCounter = 0;
		
		iDocElementCounter = 0;
		iViewElementCounter = 0;
		
		iPkgElementCounter = 0;
		iChildPkgElementCounter = 0;
		
		iReqElementCounter = 0;
		iReqFieldValueElementCounter = 0;
		iReqListValueElementCounter = 0;
		iReqVersionInfoElementCounter = 0;
		iReqDocInfoElementCounter = 0;
		iReqTraceReqElementCounter = 0;
		iReqDiscInfoElementCounter = 0;
		iReqDiscUserElementCounter = 0;
		iReqDiscGroupElementCounter = 0;
		iReqDiscReplyLevel = 0;
	}

	/**
	 * Receive notification of a processing instruction.
	 * 
	 * @param target
	 *            The processing instruction target.
	 * @param data
	 *            The processing instruction data, or null if none is supplied.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 */
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	/**
	 * Receive notification of the start of element, remember the element name
	 * raw element and initialize the element characters
	 * 
	 * @param uri -
	 *            namespace URI
	 * @param local -
	 *            local part of the element
	 * @param raw -
	 *            we don't have namespace prefix, what we have here is raw
	 *            element without the namespace prefix
	 * @param attrs -
	 *            list of attributes within the element
	 */
	public void startElement(String uri, String local, String raw,
			Attributes attrs) throws SAXException {
        
		// Every name check uses this qualified name, so a prefixed element such as x:Doc matches
		// none of the names.
		a_sRawElement = raw;

		m_oLogger.info("XML==>: Element started for: " + raw);

		// Create the instance to store the characters between element start and
		// end.
		a_sElemChars = new StringBuffer(128);

		// Depth goes up before dispatch, so the first child of the root reaches the handlers with
		// a depth of 2.
		fElementDepth++;

		// Depth 2 covers the root's own fields and the Doc, View and Pkg containers.
		if (fElementDepth == 2) {
			processRootElementStart();
		}
		
		// At most one of the three depth-3 handlers runs, since m_iContainerType holds one value.
		if (fElementDepth == 3
				&& m_iContainerType == DOC_CONTAINER) {
			processDocElementStart();
		}
		if (fElementDepth == 3
				&& m_iContainerType == VIEW_CONTAINER) {
			processViewElementStart();
		}
		if (fElementDepth == 3
				&& m_iContainerType == PKG_CONTAINER) {
			processPkgElementStart();
		}
		
		// Deeper content goes to every sub-handler whose flag is on. Under a Pkg, normally only
		// one flag is on at a time.
		if (fElementDepth >= 5) {
			
			
			if (m_bIsPackageSecuritysInfo) {
				processPackageSecurityElementStart();
			}
			
			if (m_bIsRequirementsInfo) {
				// raw is the same value as a_sRawElement here.
				processReqsStartElement(raw);
			} 
			
			if (m_bIsChildPackagesInfo) {
				processChildPkgElementStart();
			}
			
			if (m_bIsDocsInfo) {
				processDocElementStart();
			}
			
			if (m_bIsViewsInfo) {
				processViewElementStart();
			}					
			
		}
	}

	/**
	 * Receive notification of characters. The characters are accumulated
	 * until the element ends.
	 * 
	 * @param ch -
	 *            element characters
	 * @param start -
	 *            start posistion in the array
	 * @param length -
	 *            number of characters to use
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one text node in several chunks, so chunks are appended rather than
		// replacing the buffer.
		a_sElemChars.append(ch, start, length);
		m_oLogger.info("XML==>: Element Characters are: " + a_sElemChars);
	}

	/**
	 * Receive notification of ignorable whitespace in element content. It is
	 * ignored.
	 * 
	 * @param ch -
	 *            array that contains whitespace
	 * @param start -
	 *            start position
	 * @param length -
	 *            number of characters to use
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	/**
	 * Receive notification of the end of an element. The collected characters
	 * are stored in the intermediate object matching the current depth and
	 * container.
	 * 
	 * @param uri
	 * @param local
	 * @param raw
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 */
	public void endElement(String uri, String local, String raw)
			throws SAXException {

		// The populate methods read a_sRawElement, so it must name the ending element. Without
		// this they would see the last element that started, which for a parent is its last
		// descendant.
		a_sRawElement = raw;

		m_oLogger.info("XML==>: Element ended for: " + raw);
		
		// All populate steps run before the depth decrement at the end of this method, so they see
		// the same depth as the matching start.
		if (fElementDepth == 2) {
			populateRoot();
		}
		
		if (fElementDepth == 3
				&& m_iContainerType == DOC_CONTAINER) {
			populateDoc();
		}
		if (fElementDepth == 3
				&& m_iContainerType == VIEW_CONTAINER) {
			populateView();
		}
		if (fElementDepth == 3
				&& m_iContainerType == PKG_CONTAINER) {
			//To root for Pkg entries
			populatePackage();
		}
		// The end of a depth-4 element closes one entry of a container's list. The entry is
		// attached to its container, and the counters are reset so that the next sibling creates a
		// fresh object.
		if (fElementDepth == 4) {
			switch (m_iContainerType) {
			case DOC_CONTAINER:
				// Each depth-4 element inside a top-level Doc or View is taken as one requirement,
				// and the current a_oBaselineReq is added for it.
				if (a_oBaselineDoc != null) {
					a_oBaselineDoc.addReq(a_oBaselineReq);
				}
				break;
			case VIEW_CONTAINER:
				if (a_oBaselineView != null) {
					a_oBaselineView.addReq(a_oBaselineReq);
				}
				break;
			case PKG_CONTAINER:
				if (a_oBaselinePkg != null) {
					if (m_bIsRequirementsInfo) {
						a_oBaselinePkg.addReq(a_oBaselineReq);
					}
					if (m_bIsChildPackagesInfo) {
						a_oBaselinePkg.addPkg(a_oBaselineChildPkg);
						// Zeroing the counter makes the next child Pkg start build a new RqPackage
						// instead of filling the previous one.
						iChildPkgElementCounter = 0;
					}
					if (m_bIsDocsInfo) {
						a_oBaselinePkg.addDoc(a_oBaselineDoc);
						iDocElementCounter = 0;
					}
					
					if (m_bIsViewsInfo) {
						a_oBaselinePkg.addView(a_oBaselineView);
						iViewElementCounter = 0;
					}
				}
				break;
				default:
				break;
			}
			// Reset for every container type, so the next depth-5 start creates a new Requirement.
			iReqElementCounter = 0;
			iPackageSecurityCounter=0;			
		}
		
		// These calls mirror the start handlers at depth 5 and above. The flags change only at
		// depth 3, so each element's end reaches the same sub-handler as its start.
		if (fElementDepth >= 5) {
			
			
			if (m_bIsPackageSecuritysInfo) {
				populatePackageSecurity();
			}
			
			if (m_bIsRequirementsInfo) {
				populateReq();
			} 
			
			if (m_bIsChildPackagesInfo) {
				populateChildPackage();
			} 
			
			if (m_bIsDocsInfo) {
				populateDoc();
			} 
			
			if (m_bIsViewsInfo) {
				populateView();
			} 
		}
		// The decrement is kept last so that the depth checks above match the depth seen at start.
		fElementDepth--;
	}

	/**
	 * Process the start of project root element
	 */
	private void processRootElementStart() {
		// Counts positions, not names. Each missing optional element is skipped by advancing one
		// more slot.
		iProjElementCounter++;

		// If slot 2 is not Label, the method recurses and advances the counter to 3, so a
		// following TimeStamp still lands in the TimeStamp slot. The recursion ends because only
		// slots 2 to 4 are checked.
		if (iProjElementCounter == 2
				&& !a_sRawElement.equals(BASELINE_LABEL_ELEM_NAME_PHASE_ONE)) {
			processRootElementStart();
			return;
		}
		if (iProjElementCounter == 3
				&& !a_sRawElement.equals(BASELINE_TIMESTAMP_ELEM_NAME_PHASE_ONE)) {
			processRootElementStart();
			return;
		}
		// For example, root children GUID, TimeStamp and IncludeHistory land in slots 1, 3 and 5.
		// TimeStamp fails the Label check at slot 2, and IncludeHistory fails the BaselineDesc
		// check at slot 4.
		if (iProjElementCounter == 4
				&& !a_sRawElement.equals(BASELINE_DESC_ELEM_NAME_PHASE_ONE)) {
			processRootElementStart();
			return;
		}

		// Set Container flag if any
		if (a_sRawElement.equals(BASELINE_DOC_ELEM_NAME_PHASE_ONE)) {
			m_iContainerType = DOC_CONTAINER;
		}
		if (a_sRawElement.equals(BASELINE_VIEW_ELEM_NAME_PHASE_ONE)) {
			m_iContainerType = VIEW_CONTAINER;
		}
		if (a_sRawElement.equals(BASELINE_PKG_ELEM_NAME_PHASE_TWO)) {
			m_iContainerType = PKG_CONTAINER;
		}
		
	}
	
	/**
	 * Populate the project root element
	 */
	protected void populateRoot() {
		// Based upon the iProjElementCounter, set the values to the intermediate metaData objects.
		switch (iProjElementCounter) {

		// Slot 1 has no name check, so the root's first child is always stored as the GUID.
		case 1:
			a_oBaselineProject.setGUID(a_sElemChars.toString());
			break;			
		case 2:
			a_oBaselineProject.setLabel(a_sElemChars.toString());
			break;
		case 3:
			a_oBaselineProject.setTimeStamp(a_sElemChars.toString());
			break;
		// Slots 4 to 7 are not stored by position. The include flags below are found by element
		// name instead.
		case 8:
			a_oBaselineProject.setBaselineType(a_sElemChars.toString());
			break;
		}
		
		// Include flags are read only before slot 8. A flag is set only when its text parses to
		// exactly 1; non-numeric or blank text counts as 0. No flag is ever reset to false here.
		if (iProjElementCounter < 8) {
			
			// For example, text " 1 " sets a flag, while "2", "true" or "" leaves it as it was.
			int a_iBaselineFlags = 0;

			// Check if history is included
			if (a_sRawElement.equals(BASELINE_INCLUDE_HISTORY_ELEM_NAME_PHASE_ONE)) {
				try {
					a_iBaselineFlags = Integer.parseInt(a_sElemChars.toString()
							.trim());
				} catch (NumberFormatException flagsNFE) {
					a_iBaselineFlags = 0;
				}
				if (a_iBaselineFlags == 1) {
					a_oBaselineProject.setHistoryIncluded(true);
				}
			}

			// Check if discussions are included
			if (a_sRawElement.equals(BASELINE_INCLUDE_DISCS_ELEM_NAME_PHASE_ONE)) {

				try {
					a_iBaselineFlags = Integer.parseInt(a_sElemChars.toString()
							.trim());
				} catch (NumberFormatException flagsNFE) {
					a_iBaselineFlags = 0;
				}
				if (a_iBaselineFlags == 1) {
					a_oBaselineProject.setDiscsIncluded(true);
				}
			}

			// Check if traces are included
			if (BASELINE_TYPE != null && BASELINE_TYPE.equals("Project")) {
				a_oBaselineProject.setTracesIncluded (true);
			} else {
				a_oBaselineProject.setTracesIncluded (true);
				if (a_sRawElement.equals (BASELINE_INLCUDE_TRACES_ELEM_NAME_PHASE_ONE)) {
					try {
						a_iBaselineFlags = Integer.parseInt (a_sElemChars.toString().trim());
					} catch (NumberFormatException flagsNFE) {
						a_iBaselineFlags = 0;
					}
					if (a_iBaselineFlags == 1)
						a_oBaselineProject.setTracesIncluded (true);
				}
			}
		}
		
		// The finished container is handed to the project when its element ends. It is the object
		// built by the depth-3 handlers since the container started.
		if (a_sRawElement.equals(BASELINE_DOC_ELEM_NAME_PHASE_ONE)) {
			m_iContainerType = DOC_CONTAINER;
			a_oBaselineProject.addDoc(a_oBaselineDoc);
			iDocElementCounter = 0;
		}
		if (a_sRawElement.equals(BASELINE_VIEW_ELEM_NAME_PHASE_ONE)) {
			m_iContainerType = VIEW_CONTAINER;
			
			a_oBaselineProject.addView(a_oBaselineView);
			iViewElementCounter = 0;
		}
		
		if (a_sRawElement.equals(BASELINE_PKG_ELEM_NAME_PHASE_TWO)) {
			m_iContainerType = PKG_CONTAINER;
			a_oBaselineProject.addPackage(a_oBaselinePkg);
			// Zeroing the counter makes the next Pkg start build a new RqPackage.
			iPkgElementCounter = 0;
			
			// The flags are restored to their defaults for whatever follows this Pkg.
			m_bIsChildPackagesInfo = false; 
			m_bIsDocsInfo = false; 
			m_bIsViewsInfo = false;
			// m_bIsPackageSecuritysInfo is not restored here and keeps whatever
			// processPkgElementStart last gave it.
			m_bIsRequirementsInfo = true;
		}				
	}

	/**
	 * Process the start of Document element
	 */
	private void processDocElementStart() {
		// The depth guard keeps deeper version-info elements from advancing the document slot
		// counter.
		if (fElementDepth <= 5) {
    		// Counter 0 means a new Doc has begun. It is zeroed in populateRoot or endElement when
    		// the previous Doc is attached.
    		if (iDocElementCounter == 0) {
      	        // The new Document replaces a_oBaselineDoc. The previous one was handed to its
      	        // owner when the counter was zeroed.
      	        a_oBaselineDoc = new Document ();
    		}
		    iDocElementCounter++;

		    // Same slot-skipping as for the root. A missing DocName, DocDescription, PackageGUID,
		    // VLbl or Requirements moves later elements one slot on, so 11 to 13 still hit file
		    // dir, name and extension.
		    if (iDocElementCounter == 2 && !a_sRawElement.equals(DOC_NAME_ELEM_NAME_PHASE_ONE)) {
			    processDocElementStart ();
			    return;
		    }
		    if (iDocElementCounter == 3 && !a_sRawElement.equals(DOC_DESCRIPTION_ELEM_NAME_PHASE_ONE)) {
			    processDocElementStart ();
			    return;
		    }
		    // For example, a Doc whose children are GUID then DocTypeGUID puts DocTypeGUID in slot
		    // 5, after it fails the checks at slots 2, 3 and 4 in turn.
		    if (iDocElementCounter == 4 && !a_sRawElement.equals(DOC_PACKAGE_GUID_ELEM_NAME_PHASE_ONE)) {
					processDocElementStart ();
					return;
		    }
		    if (iDocElementCounter == 19 && !a_sRawElement.equals(REQ_VERSION_LABEL_ELEM_NAME_PHASE_ONE)) { 
					processDocElementStart ();
					return;
		    }
 		    if (iDocElementCounter == 24 && !a_sRawElement.equals(PKG_REQS_ELEM_NAME_PHASE_TWO)) { 
					processDocElementStart ();
					return;
		    }
		}
	
		// Slot 25, the element after Requirements at slot 24, is treated as the document's version
		// history. Its depth-7 children fill one VersionInfo.
		if (fElementDepth >= 7 && iDocElementCounter == 25) {
			// If iDocElementCounter == 25, then we assume this is a version info
			// stuff.
			if (iReqVersionInfoElementCounter == 0) {
				// Document history shares a_oReqVersionInfo and its counter with requirement
				// history.
				a_oReqVersionInfo = new VersionInfo ();
			}
			iReqVersionInfoElementCounter++;
		}			
	}

	/**
	 * populate Doc element within the baseline, first find out which
	 * iDocElementCounter we are at, then populate the corresponding attributes
	 * boan of the intermediate object.
	 */
	protected void populateDoc() {

		// Slots 26 and above are ignored.
		if (iDocElementCounter < 26) {

		    // Slots 6 to 10 and 14 to 24 are counted but not stored.
		    switch (iDocElementCounter) {

		    case 1:
				a_oBaselineDoc.setGUID(a_sElemChars.toString());
				break;
			case 2:
				a_oBaselineDoc.setDocName(a_sElemChars.toString());
				break;
		    case 3:
			    a_oBaselineDoc.setDocDescription (a_sElemChars.toString());
			    break;
		    case 4:
				a_oBaselineDoc.setPackageGUID (a_sElemChars.toString());
			    break;
		    case 5:
				a_oBaselineDoc.setDocTypeGUID (a_sElemChars.toString());
			    break;
		    case 11:
				a_oBaselineDoc.setDocFileDir (a_sElemChars.toString());
			    break;
		    case 12:
				a_oBaselineDoc.setDocFileName (a_sElemChars.toString());
			    break;
		    case 13:
				a_oBaselineDoc.setDocExtension(a_sElemChars.toString());
			    break;

		    case 25:
			    processReqVersionInfo ();
	     	    break;
		    
		    default:
			    break;
		    }
		}
	}

	/**
	 * Process the start of View element
	 */
	private void processViewElementStart() {
		// Slots 2 to 5 expect ViewName, ViewDescription, ReqTypeID and PackageGUID. Any that are
		// absent are skipped by advancing the counter.
		if (iViewElementCounter == 0) {
			// Unlike the Doc handler, there is no depth guard here, so every element under a
			// routed View advances the slot counter.
			a_oBaselineView = new View();
		}
		iViewElementCounter++;

		// For example, a View with GUID then Visibility puts Visibility in slot 6, after it fails
		// the checks at slots 2 to 5.
		if (iViewElementCounter == 2
				&& !a_sRawElement.equals("ViewName")) {
			processViewElementStart();
			return;
		}
		if (iViewElementCounter == 3
				&& !a_sRawElement.equals("ViewDescription")) {
			processViewElementStart();
			return;
		}
		if (iViewElementCounter == 4
				&& !a_sRawElement.equals("ReqTypeID")) {
			processViewElementStart();
			return;
		}
		if (iViewElementCounter == 5
				&& !a_sRawElement.equals(DOC_PACKAGE_GUID_ELEM_NAME_PHASE_ONE)) {

			processViewElementStart();
			return;

		}
	}

	/**
	 * populate the view element within the basline
	 * first find out which iViewElementCounter we are at, then populate the corresponding attributes
	 * boan of the intermediate object.
	 */
	protected void populateView() {

		// Slot 5 (PackageGUID) is matched but not stored. Slots 15 and above are ignored.
		if (iViewElementCounter < 15) {
			switch (iViewElementCounter) {

			case 1:
				a_oBaselineView.setGUID(a_sElemChars.toString());
				break;
			case 2:
				a_oBaselineView.setViewName(a_sElemChars.toString());
				break;
			case 3:
				a_oBaselineView.setViewDescription(a_sElemChars.toString());
				break;
			case 4:
				a_oBaselineView.setReqTypeID(a_sElemChars.toString());
				break;
			case 6:
				a_oBaselineView.setVisibility(a_sElemChars.toString());
				break;
			case 7:
				a_oBaselineView.setViewProps(a_sElemChars.toString());
				break;
			case 8:
				a_oBaselineView.setViewUserGuid(a_sElemChars.toString());
				break;
			case 9:
				a_oBaselineView.setViewQueryDefGuid(a_sElemChars.toString());
				break;
			case 13:
				a_oBaselineView.setViewType(a_sElemChars.toString());
				break;
			case 14:
				a_oBaselineView.setSecQueryId(a_sElemChars.toString());
				break;
			default:
				break;
			}
		}
	}
	
	/*****************Package Start**************************/

	/**
	 * Process the start of Package element
	 */
	private void processPkgElementStart() {
		// Every Pkg child start first clears all routing flags. The slot-specific blocks below
		// then turn on the flag for the Pkgs, PackageSecurity, Docs, Views or Requirements
		// section.
		m_bIsChildPackagesInfo = false; 
		m_bIsDocsInfo = false; 
		m_bIsViewsInfo = false;
		m_bIsRequirementsInfo = false;
		m_bIsPackageSecuritysInfo = false;
		if (iPkgElementCounter == 0) {
      	  	a_oBaselinePkg = new RqPackage ();
    	}
		iPkgElementCounter++;
		// Slots 2 to 10 expect PkgName, PkgDesc, PkgID, ParentID, Pkgs, PackageSecurity, Docs,
		// Views and Requirements in that order. A missing one shifts the counter so that later
		// sections keep their slot numbers.
		if (iPkgElementCounter == 2 && !a_sRawElement.equals(PKG_NAME_ELEM_NAME_PHASE_TWO)) {
			// Each recursive call clears the flags again, so only the slot the element finally
			// lands in sets a flag. For example, after GUID and PkgName, a Docs element fails
			// slots 3 to 7 and sets the documents flag at slot 8.
			processPkgElementStart ();
			return;
		}
		if (iPkgElementCounter == 3 && !a_sRawElement.equals(PKG_DESC_ELEM_NAME_PHASE_TWO)) {
				processPkgElementStart ();
				return;
		}
		if (iPkgElementCounter == 4 && !a_sRawElement.equals(PKG_ID_ELEM_NAME_PHASE_TWO)) {
				processPkgElementStart ();
				return;
		}
	
		if (iPkgElementCounter == 5 && !a_sRawElement.equals(PKG_PARENT_ID_ELEM_NAME_PHASE_TWO)) {
			processPkgElementStart ();
			return;
		}
				
		if (iPkgElementCounter == 6 && !a_sRawElement.equals(PKG_PKGS_ELEM_NAME_PHASE_TWO)) {
				processPkgElementStart ();
				return;
		}
		if (iPkgElementCounter == 6) {
			m_bIsChildPackagesInfo = true;
			m_bIsDocsInfo = false;
			m_bIsViewsInfo = false;
			m_bIsRequirementsInfo = false;
			m_bIsPackageSecuritysInfo = false;
		}
		
		if (iPkgElementCounter == 7 && !a_sRawElement.equals(PKG_PACKAGESECURITYS_ELEM_NAME_PHASE_TWO)) {
			processPkgElementStart ();
			return;
		}
		if (iPkgElementCounter == 7 && a_sRawElement.equals(PKG_PACKAGESECURITYS_ELEM_NAME_PHASE_TWO)) {
			m_bIsDocsInfo = false;
			m_bIsChildPackagesInfo = false;
			m_bIsViewsInfo = false;
			m_bIsRequirementsInfo = false;
			m_bIsPackageSecuritysInfo = true;
		}
		
		if (iPkgElementCounter == 8
				&& !a_sRawElement.equals(PKG_DOCS_ELEM_NAME_PHASE_TWO)) {
			processPkgElementStart();
			return;
		}
		if (iPkgElementCounter == 8) {
			m_bIsDocsInfo = true;
			m_bIsChildPackagesInfo = false;
			m_bIsViewsInfo = false;
			m_bIsRequirementsInfo = false;
			m_bIsPackageSecuritysInfo = false;
		}
		
		if (iPkgElementCounter == 9
				&& !a_sRawElement.equals(PKG_VIEWS_ELEM_NAME_PHASE_TWO)) {
			processPkgElementStart();
			return;
		}
		if (iPkgElementCounter == 9) {
			m_bIsViewsInfo = true;
			m_bIsChildPackagesInfo = false;
			m_bIsDocsInfo = false;
			m_bIsRequirementsInfo = false;
			m_bIsPackageSecuritysInfo = false;
		}
		
		if (iPkgElementCounter == 10
				&& !a_sRawElement.equals(PKG_REQS_ELEM_NAME_PHASE_TWO)) {
			processPkgElementStart();
			return;
		}
		// Children after slot 10 leave every flag false, so their content reaches no sub-handler.
		if (iPkgElementCounter == 10) {
			m_bIsRequirementsInfo = true;
			m_bIsChildPackagesInfo = false; 
			m_bIsDocsInfo = false; 
			m_bIsViewsInfo = false;
			m_bIsPackageSecuritysInfo = false;
		}	

	}

	/**
	 * populate Package element within the baseline, first find out which
	 * iPkgElementCounter we are at, then populate the corresponding attributes
	 * boan of the intermediate object.
	 */
	protected void populatePackage() {

		// The end of each section slot clears its flag, so deeper elements after the section are
		// no longer routed to it.
		if (iPkgElementCounter < 11) {
    	    switch (iPkgElementCounter) {

    	    case 1:
				a_oBaselinePkg.setGUID(a_sElemChars.toString());
				break;
			case 2:
				a_oBaselinePkg.setName(a_sElemChars.toString());
				break;
	   	    case 3:
	    		a_oBaselinePkg.setDesc(a_sElemChars.toString());
	    		break;
	    	case 4:
				a_oBaselinePkg.setID (a_sElemChars.toString());
	    		break;
	    	case 5:
				a_oBaselinePkg.setParentPkgID (a_sElemChars.toString());
	    		break;
	    	case 6:
				m_bIsChildPackagesInfo = false;
				break;
	   	    case 7:
				m_bIsPackageSecuritysInfo = false;
				break;
			case 8:
				m_bIsDocsInfo = false;
				break;
			case 9:
				m_bIsViewsInfo = false;
				break;
			case 10:
				m_bIsRequirementsInfo = false;
				break;
	    	default:
	    		break;
	    	}
    	}
	}

	/**
	 * Process the start of child Package element
	 */
	private void processChildPkgElementStart() {
		// Child packages use the same slot layout as top-level ones, but only slots 1 to 5 are
		// stored, and no routing flags are set for their nested sections.
		if (iChildPkgElementCounter == 0) {
      	  	a_oBaselineChildPkg = new RqPackage ();
    	}
		// This runs for every element at depth 5 or more while child routing is on, so elements
		// nested inside a child's fields advance the counter too.
		iChildPkgElementCounter++;
		if (iChildPkgElementCounter == 2 && !a_sRawElement.equals(PKG_NAME_ELEM_NAME_PHASE_TWO)) {
			processChildPkgElementStart ();
			return;
		}
		if (iChildPkgElementCounter == 3 && !a_sRawElement.equals(PKG_DESC_ELEM_NAME_PHASE_TWO)) {
				processChildPkgElementStart ();
				return;
		}
		if (iChildPkgElementCounter == 4 && !a_sRawElement.equals(PKG_ID_ELEM_NAME_PHASE_TWO)) {
				processChildPkgElementStart ();
				return;
		}
	
		if (iChildPkgElementCounter == 5 && !a_sRawElement.equals(PKG_PARENT_ID_ELEM_NAME_PHASE_TWO)) {
			processChildPkgElementStart ();
			return;
		}
				
		if (iChildPkgElementCounter == 6 && !a_sRawElement.equals(PKG_PKGS_ELEM_NAME_PHASE_TWO)) {
				processChildPkgElementStart ();
				return;
		}
		
		if (iChildPkgElementCounter == 7 && !a_sRawElement.equals(PKG_PACKAGESECURITYS_ELEM_NAME_PHASE_TWO)) {
			processChildPkgElementStart ();
			return;
		}
		if (iChildPkgElementCounter == 8
				&& !a_sRawElement.equals(PKG_DOCS_ELEM_NAME_PHASE_TWO)) {
			processChildPkgElementStart();
			return;
		}
		
		if (iChildPkgElementCounter == 9
				&& !a_sRawElement.equals(PKG_VIEWS_ELEM_NAME_PHASE_TWO)) {
			processChildPkgElementStart();
			return;
		}

		if (iChildPkgElementCounter == 10
				&& !a_sRawElement.equals(PKG_REQS_ELEM_NAME_PHASE_TWO)) {
			processChildPkgElementStart();
			return;
		}

	}

	
	
	/**
	 * populate child Package element within the baseline, first find out which
	 * iChildPkgElementCounter we are at, then populate the corresponding attributes
	 * boan of the intermediate object.
	 */
	protected void populateChildPackage() {

		// Only slots 1 to 5 are stored. Slots 6 to 9 match section names but keep no content.
		if (iChildPkgElementCounter < 10) {
    	    switch (iChildPkgElementCounter) {

    	    case 1:
				a_oBaselineChildPkg.setGUID(a_sElemChars.toString());
				break;
			case 2:
				a_oBaselineChildPkg.setName(a_sElemChars.toString());
				break;
	   	    case 3:
	    		a_oBaselineChildPkg.setDesc(a_sElemChars.toString());
	    		break;
	    	case 4:
				a_oBaselineChildPkg.setID (a_sElemChars.toString());
	    		break;
	    	case 5:
				a_oBaselineChildPkg.setParentPkgID (a_sElemChars.toString());
	    		break;
	    	default:
	    		break;
	    	}
    	}
	}

	/**
	 * Process the start of packageSecurity element 
	 */
	private void processPackageSecurityElementStart() {
		
    	// Counter 0 means a new PackageSecurity object is needed. processGroupValue sets it back
    	// to 1, not 0, so later groups share the same object.
    	if (iPackageSecurityCounter == 0) {
    		a_oBaselinePackageSecurity = new PackageSecurity ();
		}
    	iPackageSecurityCounter++;

		// A new Group is created only on a Group element while no group is open. Every later
		// element bumps the group counter, so the Group element itself is slot 1 and its fields
		// are 2 to 7.
		if (a_sRawElement.equals(PACKAGESECURITY_GROUP_ELEM_NAME_PHASE_TWO) && iPackageSecurityGroupcounter == 0) {
			a_oGroup = new Group();
		}		
		
			// This counts every element started inside the security section, not only Group
			// fields.
			iPackageSecurityGroupcounter++;
	}

	
	   
	/**
	 * populate Group element within the packageSecurity, first find out which
	 * iPackageSecurityGroupcounter we are at, then populate the corresponding attributes
	 * boan of the intermediate object. The finished group is added to the
	 * package security.
	 */
	private void processGroupValue() {
		// Depth 6 holds the group's fields. Slot 2 is the name, slot 3 the GUID, and slots 4 to 7
		// the package, requirement, document and view access rights.
		if (fElementDepth == 6) {
			switch (iPackageSecurityGroupcounter) {
	
			case 2:
				a_oGroup.setName (a_sElemChars.toString ());
				break;
			case 3:
				a_oGroup.setGUID (a_sElemChars.toString ());
				break;
			case 4:
				a_oGroup.setPackageAccessRights(a_sElemChars.toString ());
				break;
			case 5:
				a_oGroup.setRequirementAccessRights (a_sElemChars.toString ());
				break;
			// Fields are stored by position, not name. Slot 6 is stored as document rights and
			// slot 7 as view rights, whatever those elements are called.
			case 6:
				a_oGroup.setDocumentAccessRights (a_sElemChars.toString ());
				break;
			case 7:
				a_oGroup.setViewAccessRights (a_sElemChars.toString ());
				break;
			default:
				break;
			}
		}
			
		// The end of the Group element at depth 5 attaches the group and resets the counter, so
		// the next Group start creates a new object.
		if (fElementDepth == 5 && a_sRawElement.equals(PACKAGESECURITY_GROUP_ELEM_NAME_PHASE_TWO)) {
			a_oBaselinePackageSecurity.addGroup (a_oGroup);
			iPackageSecurityGroupcounter = 0; 
			iPackageSecurityCounter = 1;
		}
	}


	/**
	 * populatePackageSecurity element within the packageSecurity by
	 * populating its groups.
	 */
	protected void populatePackageSecurity () {

        if (fElementDepth >= 5) {
			processGroupValue ();
		}
	}
	
	/*****************Package END **************************/

	
	
	/*****************Requirement start**************************/
	
	
	
	/**
	 * Process the start of Requirement element 
	 */
	private void processReqsStartElement(String raw) {
		//Requirement start
		if (fElementDepth == 5) {

		    // Depth-5 elements are the requirement's own fields. Counter 0 means the previous
		    // requirement was attached at depth 4.
		    if (iReqElementCounter == 0) {
		        a_oBaselineReq = new Requirement ();
		    }
		    // Slots 1 to 9 have no name check, so the first nine requirement fields must all be
		    // present and in order. Names at this level are compared ignoring case, while the
		    // item-level checks below use exact equals.
		    iReqElementCounter++;

		    // Requirement PGUID (Phase-1, Phase-2)
		    if (iReqElementCounter == 10 && !raw.equalsIgnoreCase(REQ_PGUID_ELEM_NAME_PHASE_TWO)  && !raw.equalsIgnoreCase(REQ_PGUID_ELEM_NAME_PHASE_ONE)) {
			    // Unlike the other handlers, a missing optional element advances the counter by
			    // only one here. For example, a requirement without PGUID whose tenth child is
			    // Deleted gets counter 11 and is marked deleted.
			    iReqElementCounter++;
		    }	
		    // Requirement Deleted flag
		    if (iReqElementCounter == 11 && !raw.equalsIgnoreCase(REQ_DELTED_ELEM_NAME_PHASE_ONE)) {
			    iReqElementCounter++;
		    }	
		    // Requirement FieldValues (Phase-1, Phase-2)
		    if (iReqElementCounter == 12 && !raw.equalsIgnoreCase(REQ_FIELD_VALUES_ELEM_NAME_PHASE_TWO)  && !raw.equalsIgnoreCase(REQ_FIELD_VALUES_ELEM_NAME_PHASE_ONE)) {
			    iReqElementCounter++;
		    }	
		    // Requirement ListValues (Phase-1, Phase-2)
		    if (iReqElementCounter == 13 && !raw.equalsIgnoreCase(REQ_LIST_VALUES_ELEM_NAME_PHASE_TWO)  && !raw.equalsIgnoreCase(REQ_LIST_VALUES_ELEM_NAME_PHASE_ONE)) {
			    iReqElementCounter++;
		    }	
		    // Requirement History
		    if (iReqElementCounter == 14 && !raw.equalsIgnoreCase(REQ_HISTORY_ELEM_NAME_PHASE_ONE)) {
			    iReqElementCounter++;
		    }	
		    // Requirement ReqDocInfo (Phase-1, Phase-2)
		    if (iReqElementCounter == 15 && !raw.equalsIgnoreCase(REQ_DOC_INFO_ELEM_NAME_PHASE_TWO)   && !raw.equalsIgnoreCase(REQ_DOC_INFO_ELEM_NAME_PHASE_ONE)) {
			    iReqElementCounter++;
		    }	
		    // Requirement Discussions info (Phase-1, Phase-2)
		    if (iReqElementCounter == 16 && !raw.equalsIgnoreCase(REQ_DISCS_ELEM_NAME_PHASE_TWO)  && !raw.equalsIgnoreCase(REQ_DISCS_ELEM_NAME_PHASE_ONE)) {
			    iReqElementCounter++;
		    }	
		    // Requirement TraceTo (Phase-1, Phase-2)
		    if (iReqElementCounter == 17 && !raw.equalsIgnoreCase(REQ_TRACE_TO_ELEM_NAME_PHASE_TWO)  && !raw.equalsIgnoreCase(REQ_TRACE_TO_ELEM_NAME_PHASE_ONE)) {
			    iReqElementCounter++;
		    }
		    // Requirement TraceFrom (Phase-1, Phase-2)
		    if (iReqElementCounter == 18 && !raw.equalsIgnoreCase(REQ_TRACE_FROM_ELEM_NAME_PHASE_TWO)  && !raw.equalsIgnoreCase(REQ_TRACE_FROM_ELEM_NAME_PHASE_ONE)) {
			    iReqElementCounter++;
		    }
		}
	
		// Depth 7 is one item inside a list section. The current requirement slot (12, 13, 14, 17
		// or 18) decides which item type is built.
		if (fElementDepth >= 7) {
			// if element counter == 12, then we assume this is a field value stuff,
			// it will process all FV info for that requirement.
		    if (iReqElementCounter == 12) {
		    	// Zero means the previous field value was attached when its wrapper ended at depth
		    	// 6.
		    	if (iReqFieldValueElementCounter == 0) {
		        	a_oFieldValue = new FieldValue ();
		    	}
		        iReqFieldValueElementCounter++;
		
		        // If the fifth field-value element is neither FNumVal nor FieldNumericValue, it
		        // moves to slot 6, which processFieldValue does not store.
		        if (iReqFieldValueElementCounter == 5 && !a_sRawElement.equals(REQ_FIELD_NUM_VAL_ELEM_NAME_PHASE_TWO)  && !a_sRawElement.equals(REQ_FIELD_NUM_VAL_ELEM_NAME_PHASE_ONE)) {
		        	iReqFieldValueElementCounter++;
		    	}
		    }
		    // if iReqElementCounter == 13, then we assume this is a list value stuff,
			// it will process all LV info for that requirement.
		    if (iReqElementCounter == 13) {
		    	if (iReqListValueElementCounter == 0) {
		        	a_oListValue = new ListValue ();
		    	}
		        // List values have no name checks, so the four fields are taken strictly in order.
		        iReqListValueElementCounter++;
		    }
		    // if iReqElementCounter == 14, then we assume this is a version info
			// stuff.
		    if (iReqElementCounter == 14) {
		    	if (iReqVersionInfoElementCounter == 0) {
		        	a_oReqVersionInfo = new VersionInfo ();
		    	}
		        iReqVersionInfoElementCounter++;
		    }
		    // if iReqElementCounter == 17 or iReqElementCounter == 18
			// we assume this is a trace stuff.
		    if (iReqElementCounter == 17 || iReqElementCounter == 18) {
		    	if (iReqTraceReqElementCounter == 0) {
		        	a_oTraceReq = new TraceReq ();
		    	}
		        // TraceTo and TraceFrom items share this builder and counter.
		        iReqTraceReqElementCounter++;
		
		
		        // A missing external project GUID at slot 4 moves the element to slot 5, where it
		        // is still accepted only if it is State.
		        if (iReqTraceReqElementCounter == 4 && !a_sRawElement.equals(REQ_EXT_PROJ_GUID_ELEM_NAME_PHASE_TWO)  && !a_sRawElement.equals(REQ_EXT_PROJ_GUID_ELEM_NAME_PHASE_ONE)) {
		            iReqTraceReqElementCounter++;
		        }
		        if (iReqTraceReqElementCounter == 5 && !a_sRawElement.equals(REQ_TRACE_STATE_ELEM_NAME_PHASE_ONE)) {
		            iReqTraceReqElementCounter++;
		        }
		    }
		}
	
		//Begin Discussions Info
		if (fElementDepth >= 6 && iReqElementCounter == 16) {
			// this is a discussion stuff
			processDiscStartElement ();
		}
	
		// ReqDocInfo fields sit directly at depth 6 with no wrapper element per item.
		if (fElementDepth == 6 && iReqElementCounter == 15) {
			//this is a Reqdocinfo stuff
			if (iReqDocInfoElementCounter == 0) {
				a_oReqDocInfo = new ReqDocInfo();
		    }
		    iReqDocInfoElementCounter++;
		}
	
		
	
	}
	
	/**
	 * populate Req element within the baseline, first find out which iReqElementCounter
	 * we are at, then populate the corresponding attributes boan of the
	 * intermediate object.
	 */
	protected void populateReq() {

		// The requirement slot set at depth 5 stays current while its nested elements end, so each
		// nested handler decides by depth whether to store a field or attach the finished item.
		if (fElementDepth >= 5) {
			switch (iReqElementCounter) {
	
			case 1:
				a_oBaselineReq.setGUID (a_sElemChars.toString());
				break;
			case 2:
				a_oBaselineReq.setTag (a_sElemChars.toString());
				break;
			case 3:
				a_oBaselineReq.setLastChildTag(a_sElemChars.toString());
				break;
			case 4:
				a_oBaselineReq.setLongTagNumber(a_sElemChars.toString());
				break;
			case 5:
				a_oBaselineReq.setRequirementPrefix (a_sElemChars.toString());
				break;
			case 6:
				a_oBaselineReq.setRequirementText(a_sElemChars.toString());
				break;
			case 7:
				a_oBaselineReq.setRequirementName(a_sElemChars.toString());
				break;
			case 8:
				a_oBaselineReq.setFlags(a_sElemChars.toString());
				break;
			case 9:
				a_oBaselineReq.setRequirementTypeID(a_sElemChars.toString());
				break;
			case 10:
				a_oBaselineReq.setPackageGUID(a_sElemChars.toString());
				break;
			case 11:
				// The element's presence alone marks the requirement deleted; its text is ignored.
				a_oBaselineReq.setDeleted(true);
				break;
			case 12:
				processFieldValue ();
				break;
			case 13:
				processListValue ();
				break;
			case 14:
				processReqVersionInfo ();
				break;
			case 15:
				processReqDocInfo ();
				break;
			case 16:
				processReqDiscInfo ();
				break;
			case 17:
			case 18:
				processTraceReqInfo ();
				break;
			// Slot 19 is reached only by position. The depth-5 element after TraceFrom is read as
			// the resource list, and later siblings fall into the default case.
			case 19:
				// Resources: one GUID per child element
				if (fElementDepth == 6) {
					// Resource GUIDs are trimmed, unlike most stored text.
					a_oBaselineReq.addResourceGuid(a_sElemChars.toString().trim());
				}
				break;
			default:
				break;
			}
		}

	}
	
	
	/**
	 * populate FieldValues element within the baseline, first find out which
	 * iReqFieldValueElementCounter we are at, then populate the corresponding
	 * attributes bOan of the intermediate object. The finished field value is
	 * added to the requirement.
	 */
	private void processFieldValue() {
		if (iReqElementCounter == 12 && fElementDepth == 7) {
			switch (iReqFieldValueElementCounter) {
	
			case 1:
				a_oFieldValue.setGUID (a_sElemChars.toString ());
				break;
			case 2:
				a_oFieldValue.setLabel (a_sElemChars.toString ());
				break;
			case 3:
				a_oFieldValue.setText (a_sElemChars.toString ());
				break;
			// Slot 4 is counted but not stored.
			case 5:
				a_oFieldValue.setNumericValue
						(a_sElemChars.toString ());
				break;
			default:
				break;
			}
		}
	
		// The end of the item wrapper at depth 6 attaches the field value and zeroes the counter,
		// so the next item creates a new object.
		if (iReqElementCounter == 12 && fElementDepth == 6) {
			a_oBaselineReq.addFieldValue(a_oFieldValue);
			iReqFieldValueElementCounter = 0;
		}
	}
	
	
	
	/**
	 * populate ListValues element within the baseline, first find out which
	 * iReqListValueElementCounter we are at, then populate the corresponding
	 * attributes bOan of the intermediate object. The finished list value is
	 * added to the requirement.
	 */
	private void processListValue() {
		if (iReqElementCounter == 13 && fElementDepth == 7) {
			switch (iReqListValueElementCounter) {
	
			case 1:
				a_oListValue.setGUID(a_sElemChars.toString ());
				break;
			case 2:
				a_oListValue.setLabel (a_sElemChars.toString ());
				break;
			case 3:
				a_oListValue.setItemText (a_sElemChars.toString ());
				break;
			case 4:
				a_oListValue.setUDFGUID (a_sElemChars.toString ());
				break;
			default:
				break;
			}
		}
	
		// As with field values, the end of the item wrapper at depth 6 attaches the list value and
		// zeroes its counter.
		if (iReqElementCounter == 13 && fElementDepth == 6) {
			a_oBaselineReq.addListValue (a_oListValue);
			iReqListValueElementCounter = 0;
		}
	}
	
	
	/**
	 * populate requirement or Doc Version info within the baseline, first find
	 * out which iReqVersionInfoElementCounter we are at, then populate the
	 * corresponding attributes boan of the intermediate object.
	 */
	private void processReqVersionInfo() {
		// The same VersionInfo fields serve requirement history (slot 14) and document history
		// (slot 25). Both are at depth 7.
		if ((iReqElementCounter == 14 && fElementDepth == 7) || (iDocElementCounter == 25 && fElementDepth == 7)) {
			switch (iReqVersionInfoElementCounter) {
			case 1:
				// The version number is trimmed. The other version fields keep their whitespace.
				a_oReqVersionInfo.setNumber(a_sElemChars.toString().trim());
				break;
			case 2:
				a_oReqVersionInfo.setLabel(a_sElemChars.toString());
				break;
			case 3:
				a_oReqVersionInfo.setUserGUID (a_sElemChars.toString());
				break;
			case 4:
				a_oReqVersionInfo.setUserFullName
						(a_sElemChars.toString());
				break;
			case 5:
				a_oReqVersionInfo.setDateTime (a_sElemChars.toString());
				break;
			case 6:
				a_oReqVersionInfo.setReason (a_sElemChars.toString());
				break;
			default:
				break;
			}
		}
	
		// The routing flag decides the owner. A requirement's history is attached only while
		// requirements are routed, and a document's only while documents are routed.
		if (iReqElementCounter == 14 && fElementDepth == 6 && m_bIsRequirementsInfo) {
			a_oBaselineReq.addToHistory(a_oReqVersionInfo);
			iReqVersionInfoElementCounter = 0;
		}
		
		
		if (iDocElementCounter == 25 && fElementDepth == 6 && m_bIsDocsInfo) {
				a_oBaselineDoc.addToHistory (a_oReqVersionInfo);
				iReqVersionInfoElementCounter = 0;
		}
	}

	
	/**
	 * populate RDinfo element within the baseline, first find out which
	 * iReqDocInfoElementCounter we are at, then populate the corresponding
	 * attributes boan of the intermediate object. The finished RDinfo is
	 * assigned to the requirement.
	 */
	private void processReqDocInfo() {
		// ReqDocInfo has no item wrapper, so fields are stored at depth 6 and the whole object is
		// assigned when the section ends at depth 5.
		if (iReqElementCounter == 15 && fElementDepth == 6) {
			switch (iReqDocInfoElementCounter) {
			case 1:
				a_oReqDocInfo.setBookmarkName (a_sElemChars.toString());
				break;
			case 2:
				a_oReqDocInfo.setBookmarkDocumentID (a_sElemChars.toString());
				break;
			case 3:
				a_oReqDocInfo.setDocumentPosition
						(a_sElemChars.toString());
				break;
			case 4:
				a_oReqDocInfo.setLastDocText (a_sElemChars.toString());
				break;
			default:
			}
		}
		
		// Assign the DOC Info to the baseline requirement
		if (iReqElementCounter == 15 && fElementDepth == 5) {							
				a_oBaselineReq.setDocInfo (a_oReqDocInfo);
				iReqDocInfoElementCounter = 0;
		}
	}
	
	
	/**
	 * populate ReqTraceInfo element within the baseline, first find out which
	 * iReqTraceReqElementCounter we are at, then populate the corresponding
	 * attributes boan of the intermediate object. The finished trace is added
	 * to the requirement.
	 */
	private void processTraceReqInfo() {
	
	
	    if ((iReqElementCounter == 17 || iReqElementCounter == 18) && fElementDepth == 7) {
	        switch (iReqTraceReqElementCounter) {
	        case 1:
	            a_oTraceReq.setReqID(a_sElemChars.toString ());
	            break;
	        case 2:
	            a_oTraceReq.setReqTag(a_sElemChars.toString ());
	            break;
	        case 3:
	            a_oTraceReq.setTraceVersionNumber
					(a_sElemChars.toString ());
	            break;
	        case 4:
	            a_oTraceReq.setExtProjGUID
	                    (a_sElemChars.toString ());
	            break;
	        case 5:
	            a_oTraceReq.setTraceState
	                    (a_sElemChars.toString ().trim ());
	            break;
	        default:
	            break;
	        }
	    }
	
	
	    // Slot 17 is TraceTo and slot 18 is TraceFrom. The same TraceReq builder is used for both,
	    // and the slot picks the list it joins.
	    if ((iReqElementCounter == 17 || iReqElementCounter == 18) && fElementDepth == 6) {
	        if (iReqElementCounter == 17) {
				a_oBaselineReq.addTraceTo (a_oTraceReq);
			}
	
			if (iReqElementCounter == 18) {
				a_oBaselineReq.addTraceFrom (a_oTraceReq);
			}
	
			iReqTraceReqElementCounter = 0;
		}
	}
	
	
	/**
	 * Process the start of an element within the DISCS element, first find out
	 * which iReqDiscInfoElementCounter we are at, then create the corresponding
	 * intermediate objects.
	 * 
	 */
	private void processDiscStartElement() {
		m_oLogger.info("Element is " + a_sRawElement);
	
		// process disc info
		if (iReqElementCounter == 16
				&& (fElementDepth - (iReqDiscReplyLevel * 2)) == 7) {
			// The counter moves one slot per discussion field. Relative depth subtracts two per
			// reply level, so a first-level reply field at depth 9 gives 9 - 2*1 = 7, the same as
			// a top-level field.
			iReqDiscInfoElementCounter++;
		}
		
	
		if (iReqElementCounter == 16
				&& (fElementDepth - (iReqDiscReplyLevel * 2)) == 7) {
	
			// Slots 7 to 9 and 12 to 16 expect fixed names. A mismatch advances the counter by
			// recursing, so the element lands in the next matching slot.
			if (iReqDiscInfoElementCounter == 7
					&& !a_sRawElement.equals(REQ_DISC_STATUS_ELEM_NAME_PHASE_ONE)) {
				m_oLogger.info("Disc iReqDiscInfoElementCounter is 7, but the element is not Status, but the actual element is"
								+ a_sRawElement);
				// The recursive call passes the increment test again, so each mismatch moves the
				// counter one slot before the checks run again.
				processDiscStartElement();
				return;
			}
			if (iReqDiscInfoElementCounter == 8
					&& !a_sRawElement.equals(REQ_DISC_PRIORITY_ELEM_NAME_PHASE_ONE)) {
				m_oLogger.info("Disc iReqDiscInfoElementCounter is 8, but the element is not Priority, but the actual element is"
								+ a_sRawElement);
				processDiscStartElement();
				return;
			}
			if (iReqDiscInfoElementCounter == 9
					&& !a_sRawElement.equals(REQ_DISC_RESTRICTED_ELEM_NAME_PHASE_TWO)  && !a_sRawElement.equals(REQ_DISC_RESTRICTED_ELEM_NAME_PHASE_ONE)) {
				m_oLogger.info("Disc iReqDiscInfoElementCounter is 9, but the element is not Restricted, but the actual element is"
								+ a_sRawElement);
				processDiscStartElement();
				return;
			}
			if (iReqDiscInfoElementCounter == 12
					&& !a_sRawElement.equals(REQ_DISC_HAS_REPLY_ELEM_NAME_PHASE_ONE)) {
				m_oLogger.info("Disc iReqDiscInfoElementCounter is 12, but the element is not HasReply, but the actual element is"
								+ a_sRawElement);
				processDiscStartElement();
				return;
			}
			if (iReqDiscInfoElementCounter == 13
					&& !a_sRawElement.equals(REQ_DISC_USERS_ELEM_NAME_PHASE_TWO)  && !a_sRawElement.equals(REQ_DISC_USERS_ELEM_NAME_PHASE_ONE)) {
				m_oLogger.info("Disc iReqDiscInfoElementCounter is 13, but the element is not DiscUsers, but the actual element is"
								+ a_sRawElement);
				processDiscStartElement();
				return;
			}
			if (iReqDiscInfoElementCounter == 14
					&& !a_sRawElement.equals(REQ_DISC_GROUPS_ELEM_NAME_PHASE_TWO)  && !a_sRawElement.equals(REQ_DISC_GROUPS_ELEM_NAME_PHASE_ONE)) {
				m_oLogger.info("Disc iReqDiscInfoElementCounter is 14, but the element is not DiscGroups, but the actual element is"
								+ a_sRawElement);
				processDiscStartElement();
				return;
			}
			if (iReqDiscInfoElementCounter == 15
					&& !a_sRawElement.equals(REQ_DISC_READ_ELEM_NAME_PHASE_TWO)  && !a_sRawElement.equals(REQ_DISC_READ_ELEM_NAME_PHASE_ONE)) {
				m_oLogger.info("Disc iReqDiscInfoElementCounter is 15, but the element is not DiscRead, but the actual element is"
								+ a_sRawElement);
				processDiscStartElement();
				return;
			}
			if (iReqDiscInfoElementCounter == 16
					&& !a_sRawElement.equals(REQ_DISC_REPLIES_ELEM_NAME_PHASE_ONE)) {
				m_oLogger.info("Disc iReqDiscInfoElementCounter is 16, but the element is not Replies, but the actual element is"
								+ a_sRawElement);
				processDiscStartElement();
				return;
			}
	
		}
	
		// remember the parent discussion of the replies at this level
		if (iReqElementCounter == 16 && a_sRawElement.equals(REQ_DISC_REPLIES_ELEM_NAME_PHASE_ONE)) {
			// The level is raised after the slot checks, so Replies is counted at slot 16 of the
			// discussion that owns it.
			iReqDiscReplyLevel++;
			a_oParentDisc = a_oReqDiscussion;
	
			// Each level keeps the discussion that owns its replies, so that discussion can be
			// restored when the Replies element ends.
			a_oDiscReplyParents.put(new Integer(iReqDiscReplyLevel), a_oParentDisc);
	
		}
	
		// process each disc, iReqDiscReplyLevel == 0 , means the disc is top
		// level disc, otherwise, it's a reply to a disc
		if (iReqElementCounter == 16
				&& (fElementDepth - (iReqDiscReplyLevel * 2)) == 6) {
			// top level disc
			if (fElementDepth == 6) {
				// A new map for each top-level discussion drops the reply parents of the previous
				// one.
				iReqDiscInfoElementCounter = 0;
				a_oReqDiscussion = new Discussion();
				a_oDiscReplyParents = new TreeMap();
			}
			// replys found in the disc
			if (fElementDepth > 6 && iReqDiscReplyLevel > 0) {
				// The discussion being replaced is still held in the parent map at the current
				// level.
				a_oReqDiscussion = new Discussion();
				iReqDiscInfoElementCounter = 0;
	
			}
	
		}
	
		// process disc users or groups
		if (iReqElementCounter == 16
				&& (fElementDepth - (iReqDiscReplyLevel * 2)) == 9) {
	
			// Users at slot 13 and DiscRead entries at slot 15 both build DiscUser objects. Groups
			// at slot 14 build DiscGroup objects.
			if (iReqDiscInfoElementCounter == 13
					|| iReqDiscInfoElementCounter  == 15) {
				if (iReqDiscUserElementCounter == 0) {
					a_oDiscUser = new DiscUser();
				}
				iReqDiscUserElementCounter++;
			}
	
			if (iReqDiscInfoElementCounter == 14) {
				if (iReqDiscGroupElementCounter == 0) {
					a_oDiscGroup = new DiscGroup();
				}
				iReqDiscGroupElementCounter++;
			}
	
		}
	
	}
	
	
	
	/**
	 * populate DISCS element within the baseline, first find out which
	 * iReqDiscInfoElementCounter we are at, then populate the corresponding
	 * attributes boan of the intermediate object. Finished discussions are
	 * added to the requirement or to their parent discussion.
	 * 
	 */
	private void processReqDiscInfo() {
	
//		process disc info
		if (iReqElementCounter == 16
				&& (fElementDepth - (iReqDiscReplyLevel * 2)) >= 7) {
			// Relative depths 8 and 9 also enter this switch. The user and group slots pass them
			// to their handlers, which check depth themselves.
			switch (iReqDiscInfoElementCounter) {
			// The disc ID is trimmed and parsed as an int. Non-numeric text throws
			// NumberFormatException out of endElement.
			case 1:
				// disc id
				a_oReqDiscussion.setDiscID
				(Integer.parseInt(a_sElemChars.toString().trim()));
				break;
			case 2:
				a_oReqDiscussion.setSubject(a_sElemChars.toString());
				break;
			case 3:
				a_oReqDiscussion.setDescription
						(a_sElemChars.toString());
				break;
			case 4:
				a_oReqDiscussion.setAuthorID(a_sElemChars.toString());
				break;
			case 5:
				a_oReqDiscussion.setAuthorName (a_sElemChars.toString());
				break;
			case 6:
				a_oReqDiscussion.setDate (a_sElemChars.toString());
				break;
			case 7:
				a_oReqDiscussion.setStatus(a_sElemChars.toString ());
				break;
			case 8:
				a_oReqDiscussion.setPriority(a_sElemChars
						.toString ());
				break;
			case 9: {
				a_oReqDiscussion.setRestricted(a_sElemChars
						.toString ());
	
			}
				break;
			case 10:
				a_oReqDiscussion.setRootID(a_sElemChars.toString ());
				break;
			case 11:
				a_oReqDiscussion.setParentID(a_sElemChars
						.toString ());
				break;
			case 12:
				// The presence of HasReply alone sets the flag, and its text is ignored.
				a_oReqDiscussion.setHasRepply (true);
				break;
			case 13:
				processDiscUsers ();
				break;
			case 14:
				processDiscGroups ();
				break;
			case 15:
				processDiscUsers ();
				break;
			default:
				break;
			}
		}
	
		// Leaving Replies restores the discussion that owned these replies. At deeper levels it
		// also restores that discussion's own parent, so that the discussion can be attached in
		// turn.
		if (iReqElementCounter == 16
				&& a_sRawElement.equals(REQ_DISC_REPLIES_ELEM_NAME_PHASE_ONE) && iReqDiscReplyLevel > 0) {
	
			// The current discussion and its parent are restored from the map before the level
			// drops, since the lookups use the level being left.
			if (iReqDiscReplyLevel > 1) {
				a_oParentDisc = (Discussion)
				a_oDiscReplyParents.get(new Integer(iReqDiscReplyLevel - 1));
			}
	
	//			get the right node associated with the last replies
			a_oReqDiscussion = (Discussion)
			a_oDiscReplyParents.get(new Integer(iReqDiscReplyLevel));
	
	//			leave the reply level
			iReqDiscReplyLevel--;
		}
	
//		process each disc, iReqDiscReplyLevel == 0 , means the disc is top level
		// disc, otherwise, it's a reply to a disc
		if (iReqElementCounter == 16
				&& (fElementDepth - (iReqDiscReplyLevel * 2)) == 6) {
	
	//			top level disc
			if (fElementDepth == 6) {
				// A top-level discussion is attached to the requirement. Replies are attached to
				// the parent discussion below.
				a_oBaselineReq.addDiscussion (a_oReqDiscussion);
				iReqDiscInfoElementCounter = 0;
			}
	
	//			replys found in the disc
			
			if (iReqDiscReplyLevel > 0
					&& (fElementDepth - ((iReqDiscReplyLevel - 1) * 2)) == 8) {
	
				// For a first-level reply the Disc element ends at depth 8. Here 8 - 2*1 = 6
				// enters this block, and 8 - 2*0 = 8 attaches the reply to a_oParentDisc.
				if (a_oParentDisc != null) {
					a_oParentDisc.addDiscReply (a_oReqDiscussion);
				}
	
				iReqDiscInfoElementCounter = 0;
			}
		}
	}
	
	
	/**
	 * populate DISCS USERS element within the baseline, first find out which
	 * iReqDiscUserElementCounter we are at, then populate the corresponding
	 * attributes boan of the intermediate object. The finished user is added
	 * to the discussion.
	 * 
	 */
	private void processDiscUsers() {
	
		// process disc users
		if ((iReqDiscInfoElementCounter == 13 || iReqDiscInfoElementCounter == 15) && (fElementDepth
				- (iReqDiscReplyLevel * 2)) == 9) {
			// Slot 1 is the user ID, trimmed, and slot 2 the name. Later fields are ignored.
			switch (iReqDiscUserElementCounter) {
			case 1: {
				a_oDiscUser.setDiscUserID
						(a_sElemChars.toString ().trim ());
			}
				break;
			case 2:
				a_oDiscUser.setDiscUserName
						(a_sElemChars.toString ());
				break;
			default:
				break;
			}
		}
	
		// Slot 13 users go to the user list and slot 15 users to the read list, both when their
		// item wrapper ends at relative depth 8.
		if (iReqDiscInfoElementCounter == 13
				&& (fElementDepth - (iReqDiscReplyLevel * 2)) == 8) {
			a_oReqDiscussion.addDiscUser (a_oDiscUser);
			iReqDiscUserElementCounter = 0;
		}
		
		if (iReqDiscInfoElementCounter == 15
				&& (fElementDepth - (iReqDiscReplyLevel * 2)) == 8) {
			a_oReqDiscussion.addDiscRead (a_oDiscUser);
			iReqDiscUserElementCounter = 0;
		}
	}
	
	
	/**
	 * populate DISCS Groups element within the baseline, first find out which
	 * iReqDiscGroupElementCounter we are at, then populate the corresponding
	 * attributes boan of the intermediate object. The finished group is added
	 * to the discussion.
	 * 
	 */
	private void processDiscGroups() {
	
//		process disc groups
		if (iReqDiscInfoElementCounter == 14
				&& (fElementDepth - (iReqDiscReplyLevel * 2)) == 9) {
			switch (iReqDiscGroupElementCounter) {
			case 1:
				a_oDiscGroup.setDiscGroupID
						(a_sElemChars.toString ().trim ());
				break;
			case 2:
				a_oDiscGroup.setDiscGroupName
						(a_sElemChars.toString ());
				break;
			default:
				break;
			}
		}
	
		if (iReqDiscInfoElementCounter == 14
				&& (fElementDepth - (iReqDiscReplyLevel * 2)) == 8) {
			a_oReqDiscussion.addDiscGroup (a_oDiscGroup);
			iReqDiscGroupElementCounter = 0;
		}
	}
	
	
	/**
	 * Warning method
	 * 
	 * @param ex
	 */
	public void warning(SAXParseException ex) throws SAXException {
		// Warnings are only logged, and parsing continues.
		m_oLogger.fatal("Warning occurred while parsing the baseline XML", ex);
	}

	/**
	 * Error method
	 * 
	 * @param ex
	 */
	public void error(SAXParseException ex) throws SAXException {

		m_oLogger.fatal("Error occurred while parsing the baseline XML", ex);
		// Rethrowing stops the parse on recoverable errors as well as fatal ones.
		throw ex;
	}

	/**
	 * FatalError method
	 * 
	 * @param ex
	 */
	public void fatalError(SAXParseException ex) throws SAXException {

		m_oLogger.fatal("Fatal error occurred while parsing the baseline XML",
				ex);
		throw ex;
	}

	/**
	 * endDocument method
	 * 
	 */
	public void endDocument() {

		a_oBaselinePackageSecurity = null;
		a_oGroup = null;
		
		// The project is cleared as well, so setBaselineRoot must be called again before this
		// handler parses another document.
		a_oBaselineProject = null;
		a_oBaselineDoc = null;
		a_oBaselineView = null;
		a_oBaselineReq = null;
		a_oFieldValue = null;
		a_oListValue = null;
		a_oReqVersionInfo = null;
		a_oTraceReq = null;
		a_oReqDiscussion = null;
		a_oDiscUser = null;
		a_oDiscGroup = null;
		a_oDiscReply = null;
		a_oParentDisc = null;
		a_oDiscReplyParents = null;
		a_oReqDocInfo = null;
		a_sElemChars = null;
		a_sRawElement = null;


	}

}
