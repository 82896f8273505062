package jalvetec.com.ibm.rdm.fronting.server.common.discovery;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * OSLC client code that parses the individual response documents of the JFS discovery service document.
 */
public class SAXJfsRoleResourceHandler extends DefaultHandler {

	boolean inRoles = false; // encountered first roles element
	boolean inRole = false; // encountered a role element
	boolean inId = false; // encountered an id element
	boolean inLabel = false; // encountered the label element
	boolean inDescription = false; // encountered a description element
	boolean inUrl = false; // encountered a url element
	// holds the contents of a JFS role element.
	private String currentUrl = null;
	private String currentId = null;
	private String currentLabel = null;
	private String currentDescription = null;

	private List<JFSRoleResource> jfsRoleResources = new ArrayList<JFSRoleResource>(); // the final result

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if ("roles".equals(localName)) {
			inRoles = true;
		} else if ("role".equals(localName)) {
			inRole = true;
		} else if ("id".equals(localName)) {
			inId = true;
		} else if ("label".equals(localName)) {
			inLabel = true;
		} else if ("description".equals(localName)) {
			inDescription = true;
		} else if ("url".equals(localName)) {
			inUrl = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		if ("roles".equals(localName)) {
			inRoles = false;
		} else if ("role".equals(localName)) {
			// The resource is built before the fields are cleared, so clearing them does not
			// affect the stored role. A role missing a child element gets null for that field.
			JFSRoleResource role = new JFSRoleResource(currentUrl, currentId, currentLabel, currentDescription);
			jfsRoleResources.add(role);
			inRole = false;
			currentId = null;
			currentLabel = null;
			currentDescription = null;
			currentUrl = null;
		} else if ("url".equals(localName)) {
			inUrl = false;
		}else if ("id".equals(localName)) {
			inId = false;
		} else if ("label".equals(localName)) {
			inLabel = false;
		} else if ("description".equals(localName)) {
			inDescription = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text goes into whichever fields have their flag set at the time. If a url element is
		// nested inside id, both fields receive the same text.
		if (inId) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentId == null) {
				currentId = new String(text);
			} else {
				// element content may arrive in several characters calls
				currentId = currentId + new String(text);
			}
		}
		if (inUrl) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentUrl == null) {
				currentUrl = new String(text);
			} else {
				currentUrl = currentUrl + new String(text);
			}
		}
		if (inLabel) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentLabel == null) {
				currentLabel = new String(text);
			} else {
				currentLabel = currentLabel + new String(text);
			}
		}
		if (inDescription) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentDescription == null) {
				currentDescription = new String(text);
			} else {
				currentDescription = currentDescription + new String(text);
			}
		}
	}

	/**
	 * @return the document as it was parsed. Can only be called after the document is parsed.
	 */
	public List<JFSRoleResource> getParsedMembers() {
		return jfsRoleResources;
	}
}
