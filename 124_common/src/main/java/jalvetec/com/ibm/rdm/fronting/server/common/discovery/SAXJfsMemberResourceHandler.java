package jalvetec.com.ibm.rdm.fronting.server.common.discovery;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * OSLC client code that parses the individual response documents of the JFS discovery service document.
 */
public class SAXJfsMemberResourceHandler extends DefaultHandler {

	boolean inMembers = false; // encountered first members element
	boolean inMember = false; // encountered a member element
	boolean inUrl = false; // encountered a user-url element
	boolean inUserId = false; // encountered a user-id element
	boolean inFoafName = false; // encountered a foaf name element
	boolean inFoafMbox = false; // encountered a foaf mbox element
	boolean inFoafImg = false; // encountered a foaf image element
	boolean inRoleUrl = false; // encountered a role-url element

	/**
	 * Only role-url text is gathered here. It is reset at every start tag, so it holds just the
	 * text since the last opening element.
	 */
	private StringBuffer textOfElement;
	// holds the contents of a JFS member element.
	private String currentUrl = null;
	private String currentUserId = null;
	private String currentFoafName = null;
	private String currentFoafMbox = null; // may start with mailto:
	private String currentFoafImg = null;
	/**
	 * A fresh list is made at each member start, so role URLs never carry over from one member to
	 * the next. It stays null until the first member element.
	 */
	private List<String> currentRoleUrls = null;

	private List<JFSMemberResource> jfsMemberResources = new ArrayList<JFSMemberResource>(); // the final result

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException {
		// flush the text that will become the element content
		textOfElement = new StringBuffer();
		// Matches on the local name only, so the foaf name, mbox and img elements are matched
		// without their prefix.
		if ("members".equals(localName)) {
			inMembers = true;
		} else if ("member".equals(localName)) {
			this.currentRoleUrls = new ArrayList<String>();
			inMember = true;
		} else if ("user-url".equals(localName)) {
			inUrl = true;
		} else if ("user-id".equals(localName)) {
			inUserId = true;
		} else if ("name".equals(localName)) {
			inFoafName = true;
		} else if ("mbox".equals(localName)) {
			inFoafMbox = true;
		} else if ("img".equals(localName)) {
			inFoafImg = true;
		} else if ("role-url".equals(localName)) {
			inRoleUrl = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
	{
		if ("members".equals(localName)) {
			inMembers = false;
		} else if ("member".equals(localName)) {
			// A member with no child element of a given kind gets null for that field, not an
			// empty string.
			JFSMemberResource member = new JFSMemberResource(currentUrl, currentUserId, currentFoafName,currentFoafMbox, currentFoafImg, currentRoleUrls);
			currentUrl = null;
			currentUserId = null;
			currentFoafName = null;
			currentFoafMbox = null;
			currentFoafImg = null;
			jfsMemberResources.add(member);
			currentFoafImg = null;
			inMember = false;	
		}else if ("user-url".equals(localName)) {
			inUrl = false;
		} else if ("user-id".equals(localName)) {
			inUserId = false;
		} else if ("name".equals(localName)) {
			inFoafName = false;
		} else if ("mbox".equals(localName)) {
			inFoafMbox = false;
		} else if ("img".equals(localName)) {
			inFoafImg= false;
		} else if ("role-url".equals(localName)) {
			inRoleUrl= false;
			// Adds one entry per role-url element, empty if the element has no text. It throws
			// NullPointerException if role-url comes before any member element.
			this.currentRoleUrls.add(textOfElement.toString());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		// These checks are independent ifs, so text is appended to every field whose flag is set
		// at the same time.
		if (inUrl) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if(currentUrl == null) {
				currentUrl = new String(text);
			} else {
				// element content may arrive in several characters calls
				currentUrl = currentUrl + new String(text);
			}
		}
		if (inUserId) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if(currentUserId == null) {
				currentUserId = new String(text);
			} else {
				currentUserId = currentUserId + new String(text);
			}
		}
		if (inFoafName) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if(currentFoafName == null) {
				currentFoafName = new String(text);
			} else {
				currentFoafName = currentFoafName + new String(text);
			}
		}
		if (inFoafMbox) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if(currentFoafMbox == null) {
				currentFoafMbox = new String(text);
			} else {
				currentFoafMbox = currentFoafMbox + new String(text);
			}
		}
		if (inFoafImg) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if(currentFoafImg == null) {
				currentFoafImg = new String(text);
			} else {
				currentFoafImg = currentFoafImg + new String(text);
			}
		}
		if (inRoleUrl) {
			// Appends straight into the buffer, which endElement reads when role-url closes.
			textOfElement.append(ch, start, length);
		}
	}

	/**
	 * @return the document as it was parsed. Can only be called after the document is parsed.
	 */
	public List<JFSMemberResource> getParsedMembers()
	{
		// Returns the live list, not a copy, so callers share it with the handler.
		return jfsMemberResources;
	}
}
