/*
 * Reads an XML listing of project areas without the RDF base class. It builds its own XMLParser
 * from the stream and exposes that parser to subclasses through getXMLParser. getProjectAreas
 * turns each project-area element into a ProjectArea: the name comes from an attribute, and the
 * four URLs and the archived flag come from child element text. ProjectArea offers only getters,
 * and because it is a static nested class, instances can be created and held without a document.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.jfs;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import jalvetec.com.ibm.rdm.fronting.server.common.xml.XMLParser;

public class ProjectAreaDocument {

	/**
	 * Created once in the constructor and reused by every lookup; subclasses reach it only through
	 * getXMLParser.
	 */
	private XMLParser parser;
	
	public ProjectAreaDocument(InputStream xml) {
		this.parser = new XMLParser(xml);
	}
	
	protected XMLParser getXMLParser() {
		return parser;
	}
	
	public List<ProjectArea> getProjectAreas() {
		List<ProjectArea> projectAreas = new LinkedList<ProjectArea>();
		// Malformed text in any of the four URL children makes URI.create throw
		// IllegalArgumentException and aborts the whole list rather than skipping that area.
		for(Element root : getXMLParser().getElementsByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "project-area")) {
			String name = getXMLParser().getAttribute(root, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "name");
			URI url = URI.create(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(root, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "url")));
			URI rolesUrl = URI.create(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(root, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "roles-url")));
			URI linksUrl = URI.create(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(root, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "links-url")));
			URI memebersUrl = URI.create(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(root, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "members-url")));
			// Boolean.parseBoolean gives true only for text equal to true, ignoring case; anything
			// else, including null, yes or 1, gives false. Example: TRUE yields archived true,
			// while 1 yields false.
			boolean archived = Boolean.parseBoolean(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(root, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "archived")));
			
			projectAreas.add(new ProjectArea(name, url, rolesUrl, linksUrl, memebersUrl, archived));
		}
		
		return projectAreas;
	}
	
	public static class ProjectArea {
		private String name;
		
		private URI url;
		private URI rolesUrl;
		private URI linksUrl;
		private URI membersUrl;
		private boolean archived;
		
		public ProjectArea(String name, URI url, URI rolesUrl,
				URI linksUrl, URI memebersUrl, boolean achived) {
			this.name = name;
			this.url = url;
			this.rolesUrl = rolesUrl;
			this.linksUrl = linksUrl;
			this.membersUrl = memebersUrl;
			this.archived = achived;
		}
		
		public String getName() {
			return name;
		}
		
		public URI getUrl() {
			return url;
		}
		
		public URI getRolesUrl() {
			return rolesUrl;
		}
		
		public URI getLinksUrl() {
			return linksUrl;
		}
		
		public URI getMembersUrl() {
			return membersUrl;
		}
		
		public boolean isArchived() {
			return archived;
		}
		
	}
}
