/*
 * Parses a project-area listing into ProjectArea values, each with a name, four URLs and an
 * archived flag. Unlike the other readers here, it does not extend RDFXMLDocument; it owns an
 * XMLParser built once from the stream in the constructor and reused by every call.
 * getProjectAreas reads each project-area element's name attribute and the text of its child
 * elements, and creates a new list per call.
 */
package com.ibm.rdm.fronting.server.common.xml.jfs;

import com.ibm.rdm.fronting.server.common.xml.XMLParser;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class ProjectAreaDocument {
	
	/**
	 * Created once in the constructor; every later read goes through this same parser instance.
	 */
	private XMLParser parser;
	
	public ProjectAreaDocument(InputStream xml){
		parser = new XMLParser(xml);
	}

	protected XMLParser getXMLParser() {
		return parser;
	}

	public List<ProjectArea> getProjectAreas() {
		List<ProjectArea> projectAreas = new LinkedList<ProjectArea>();
		for (Element element : getXMLParser().getElementsByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "project-area")) {
			String name = getXMLParser().getAttribute(element, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "name");
			// All four URLs come from child element text, not from rdf:resource attributes.
			// URI.create throws IllegalArgumentException when the text is not a valid URI.
			URI url = URI.create(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "url")));
			URI rolesUrl = URI.create(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "roles-url")));
			URI linksUrl = URI.create(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "links-url")));
			URI memebersUrl = URI.create(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "members-url")));
			// Boolean.parseBoolean yields true only for "true" in any letter case; "yes", "1", an
			// empty string or null all give false.
			boolean archived = Boolean.parseBoolean(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "archived")));
			projectAreas.add(new ProjectArea(name, url, rolesUrl, linksUrl, memebersUrl, archived));
		}
		return projectAreas;
	}

	/**
	 * This is a static nested class, so its instances hold no reference to the document or its
	 * parser.
	 */
	public static class ProjectArea {
		
		private String name;
		private URI url;
		private URI rolesUrl;
		private URI linksUrl;
		private URI membersUrl;
		private boolean archived;

		public ProjectArea(String name, URI url, URI rolesUrl, URI linksUrl, URI membersUrl, boolean archived) {
			this.name = name;
			this.url = url;
			this.rolesUrl = rolesUrl;
			this.linksUrl = linksUrl;
			this.membersUrl = membersUrl;
			this.archived = archived;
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
