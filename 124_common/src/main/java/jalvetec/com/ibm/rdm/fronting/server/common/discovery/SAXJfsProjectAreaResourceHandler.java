/*
 * Collects project-area entries from a SAX parse into JFSProjectAreaResource objects. startElement
 * raises a flag for each recognised local name and reads the area's name from an attribute.
 * characters appends text to the current field of every raised flag. endElement clears the flag;
 * on a closing project-area it builds a resource from the current fields, resets them and appends
 * it to the result list. The list is never cleared, so a second parse with the same instance
 * appends to the first result.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.discovery;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * OSLC client code that parses the individual response documents of the JFS discovery service document.
 */
public class SAXJfsProjectAreaResourceHandler extends DefaultHandler {

	/**
	 * Flags are set by local name alone and do not track nesting, so a "url" or "summary" element
	 * anywhere in the document raises its flag, not only inside a project-area.
	 */
	boolean inProjects = false; // encountered first projects element
	boolean inProject = false; // encountered a project element
	boolean inUrl = false; // encountered a url element
	boolean inSummary = false; // encountered a summary element
	boolean inDescription = false; // encountered a description element
	boolean inRolesUrl = false; // encountered a roles-url link element
	boolean inLinksUrl = false; // encountered a links-url link element
	boolean inMembersUrl = false; // encountered a members-url link element
	/**
	 * Only marks that parsing is inside an archived element; the parsed value itself is kept in
	 * currentArchived.
	 */
	boolean isArchived= false; // encountered an archived element
	
	// holds the contents of a JFS project element.
	private String currentUrl = null;
	/**
	 * Filled from the project-area element's name attribute, not from element text.
	 */
	private String currentName = null;
	private String currentSummary= null;
	private String currentDescription= null;
	private String currentRolesUrl = null;
	private String currentLinksUrl = null;
	private String currentMembersUrl = null;
	/**
	 * Defaults to false and is reset to false after each project area, so an area with no archived
	 * element is reported as not archived.
	 */
	private boolean currentArchived;

	/**
	 * The result list, in document order.
	 */
	private List<JFSProjectAreaResource> jfsProjectAreaResources = new ArrayList<JFSProjectAreaResource>(); // the final result

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException {
		if ("project-areas".equals(localName)) {
			inProjects = true;
		} else if ("project-area".equals(localName)) {
			inProject = true;
			// If the element has no matching name attribute, the SAX lookup yields null and the
			// resource is built with a null name.
			currentName = attributes.getValue(uri, "name"); // HACK assumes no namespacing
		} else if ("summary".equals(localName)) {
			inSummary = true;
		} else if ("description".equals(localName)) {
			inDescription = true;
		} else if ("url".equals(localName)) {
			inUrl = true;
		} else if ("roles-url".equals(localName)) {
			inRolesUrl = true;
		}else if ("links-url".equals(localName)) {
			inLinksUrl = true;
		}else if ("members-url".equals(localName)) {
			inMembersUrl = true;
		}else if ("archived".equals(localName)) {
			isArchived=true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
	{
		if ("project-areas".equals(localName)) {
			inProjects = false;
		} else if ("project-area".equals(localName)) {
			// The constructor takes the values in this order (name, summary, description, url,
			// roles, links, members, archived), not in field order. The resets that follow are
			// needed because characters appends to any non-null field, so without them a next url
			// "b" would become "ab" after a previous "a".
			JFSProjectAreaResource projectArea = new JFSProjectAreaResource(currentName, currentSummary, currentDescription, currentUrl, currentRolesUrl, currentLinksUrl, currentMembersUrl, currentArchived);
			currentName = null;
			currentSummary = null;
			currentDescription = null;
			currentUrl = null;
			currentRolesUrl = null;
			currentLinksUrl = null;
			currentMembersUrl = null;
			currentArchived=false;
			jfsProjectAreaResources.add(projectArea);

			inProject = false;			
		}else if ("url".equals(localName)) {
			inUrl = false;
		} else if ("summary".equals(localName)) {
			inSummary = false;
		} else if ("description".equals(localName)) {
			inDescription= false;
		} else if ("roles-url".equals(localName)) {
			inRolesUrl = false;
		} else if ("links-url".equals(localName)) {
			inLinksUrl = false;
		} else if ("members-url".equals(localName)) {
			inMembersUrl = false;
		} else if ("archived".equals(localName)) {
			isArchived = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inProjects) {
		}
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
		if (inRolesUrl) {
			char[] comment = new char[length];
			System.arraycopy(ch, start, comment, 0, length);
			if(currentRolesUrl == null) {
				currentRolesUrl = new String(comment);
			} else {
				currentRolesUrl = currentRolesUrl + new String(comment);
			}
		}
		if (inSummary) {
			char[] comment = new char[length];
			System.arraycopy(ch, start, comment, 0, length);
			if(currentSummary == null) {
				currentSummary = new String(comment);
			} else {
				currentSummary = currentSummary + new String(comment);
			}
		}
		if (inDescription) {
			char[] comment = new char[length];
			System.arraycopy(ch, start, comment, 0, length);
			if(currentDescription == null) {
				currentDescription = new String(comment);
			} else {
				currentDescription= currentDescription + new String(comment);
			}
		}
		if (inLinksUrl) {
			char[] comment = new char[length];
			System.arraycopy(ch, start, comment, 0, length);
			if(currentLinksUrl == null) {
				currentLinksUrl = new String(comment);
			} else {
				currentLinksUrl = currentLinksUrl+ new String(comment);
			}
		}
		if (inMembersUrl) {
			char[] comment = new char[length];
			System.arraycopy(ch, start, comment, 0, length);
			if(currentMembersUrl == null) {
				currentMembersUrl = new String(comment);
			} else {
				currentMembersUrl = currentMembersUrl+ new String(comment);
			}
		}
		// Boolean.parseBoolean gives true only for "true" in any case, so "TRUE" gives true, while
		// "yes" or " true" with a leading space gives false.
		if (isArchived){
            char[] comment = new char[length];
            System.arraycopy(ch, start, comment, 0, length);
            String isArchivedString=new String(comment);
            currentArchived=Boolean.parseBoolean(isArchivedString);
		}
	}

	/**
	 * @return the document as it was parsed. Can only be called after the document is parsed.
	 */
	public List<JFSProjectAreaResource> getParsedProjectAreas()
	{
		// Returns the handler's own list, not a copy, so changes by the caller show up here.
		return jfsProjectAreaResources;
	}
}
