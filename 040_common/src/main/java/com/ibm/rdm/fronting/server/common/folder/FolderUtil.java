/*
 * Converts folder data between RDF/XML text and Folder, Folders and ContainedResources objects. To
 * deserialize, a stream is fed through a SAX parser from SAXParserUtil into one of two nested
 * handlers, and what the handler collected is then copied into the result objects. Parse errors
 * are printed and give a null or empty result. Serializing concatenates fixed string fragments
 * around field values, passing title, description, parent and contained URLs through
 * XMLUtil.escapeStringForXML. The clone methods copy folders field by field, each clone getting a
 * new Parent.
 */
package com.ibm.rdm.fronting.server.common.folder;

import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FolderUtil {

	/**
	 * Content type to be used when creating/updating folders
	 */
	public static final String FOLDER_CONTENT_TYPE  = "application/rdf+xml";
	
	/*
	 * Fields for folder in RDF format
	 */
	private static String RDF_Description_Start = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">";
	/**
	 * Serialized folders and folder lists are placed between this end fragment and
	 * RDF_Description_Start, so the output is one rdf:RDF document.
	 */
	private static String RDF_Description_End = "</rdf:RDF>";

	
	/**
	 * The folder element is opened in three pieces: this prefix, the rdf:about value, then End_1
	 * closing the start tag. End_2 closes the element after its title, description and parent
	 * children.
	 */
	private static String folderDescriptionRDF_Start_1 = "<ns:folder xmlns:ns=\"http://com.ibm.rdm/navigation#\" rdf:about=\"";
	private static String folderDescriptionRDF_End_1 = "\">";
	private static String folderDescriptionRDF_End_2 = "</ns:folder>";
	private static String folderTitleRDF_Start = "<ns:title xmlns:ns=\"http://purl.org/dc/terms/\">";
	private static String folderTitleRDF_End = "</ns:title>";
	private static String folderDescRDF_Start = "<ns:description xmlns:ns=\"http://purl.org/dc/terms/\">";
	private static String folderDescRDF_End = "</ns:description>";
	/**
	 * The parent is an empty element carrying its URL in rdf:resource, so the end fragment closes
	 * both the attribute and the element.
	 */
	private static String folderParentRDF_Start = "<ns:parent rdf:resource=\"";
	private static String folderParentRDF_End = "\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>";

	/**
	 * Unlike the folder fragments, this document start carries an empty rdf:about on the
	 * containedResources element.
	 */
	private static String containedResourcesRDF_Start = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" + 
		"<ns:containedResources xmlns:ns=\"http://com.ibm.rdm/navigation#\" rdf:about=\"\">";
	private static String containedResourcesRDF_End =
		"</ns:containedResources></rdf:RDF>";
	/**
	 * Contained entries are self-closing elements with the URL in rdf:resource; resource and
	 * folder entries differ only in element name.
	 */
	private static String containedResourceRDF_Start =
		"<ns:containedResource rdf:resource=\"";
	private static String containedResourceRDF_End =
		"\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>";
	private static String containedFolderRDF_Start =
		"<ns:containedFolder rdf:resource=\"";
	private static String containedFolderRDF_End =
		"\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>";
	
	/**
	 * Same as the two-argument form with no URL override.
	 */
	public static Folder deserializeFolder(InputStream is){
		return deserializeFolder(is, null);
	}
	
    /**
     * Parses XML RDF stream into Folder object
     * @param is the RDF stream
     * @param folderURL if not null, overrides the parsed folder url
     * @return the first folder found, or null
     */
	public static Folder deserializeFolder(InputStream is, String folderURL) {
		// create a parser
		SAXParser builder = SAXParserUtil.getDocumentBuilder();
		// Stays null when the stream holds no top-level folder or parsing fails.
		Folder folder = null;
		try {
			SAXRDFFolderResourcesHandler handler = new SAXRDFFolderResourcesHandler();
			builder.parse(is, handler);

			List<Folder> folders = handler.folders;
			if(!folders.isEmpty()) {
				// Only the first folder in document order is returned; for a stream with folders A
				// then B, A is returned and B is dropped.
				folder = folders.get(0);
				
				//check if the folder url need to be overridden
				if(folderURL != null){
					// Applied after parsing, so it replaces whatever rdf:about or url value the
					// handler recorded.
					folder.setAbout(folderURL);
				}
			}
		} catch (SAXException e) {
			// Errors are printed and swallowed; the caller gets null, not an exception.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return folder;
	}
		
	public static Folders deserializeFolders(InputStream is) {
		// create a parser
		SAXParser builder = SAXParserUtil.getDocumentBuilder();
		// Created before parsing so a failed parse still returns an empty, non-null Folders.
		Folders folders = new Folders();
		try {
			SAXRDFFolderResourcesHandler folderHandler = new SAXRDFFolderResourcesHandler();
			builder.parse(is, folderHandler);
			// Copied only after parse returns; if it throws, none of the partly collected folders
			// reach the result.
			folders.getFolder().addAll(folderHandler.getFolders());
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return folders;
	}
	
	/**
	 * Get all folders, resources contained by the folder
	 * @param is
	 * @return
	 */
	public static ContainedResources deserializeContainedResources(InputStream is) {
		// create a parser
		SAXParser builder = SAXParserUtil.getDocumentBuilder();

		// Created before parsing, so a failed parse returns an empty object rather than null.
		ContainedResources containedResources = new ContainedResources();
		try {
			SAXRDFResourcesFeedHandler handler = new SAXRDFResourcesFeedHandler();
			builder.parse(is, handler);
			// Each URL the handler gathered is wrapped in its own entry, keeping stream order
			// within each kind.
			for (String folder : handler.folders) {
				ContainedFolder containedFolder = new ContainedFolder();
				containedFolder.setResource(folder);
				containedResources.getContainedFolder().add(containedFolder);
			}
			for (String resource : handler.resources) {
				ContainedResource containedResource = new ContainedResource();
				containedResource.setResource(resource);
				containedResources.getContainedResource().add(containedResource);
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return containedResources;
	}

	/**
	 * Serializes folder into RDF XML string
	 * @param folder
	 * @return
	 */
	public static String serializeFolder(Folder folder) {
		// Writes the folder's about value into rdf:about.
		return serializeFolder(folder, true);
	}
	
	/**
	 * Serializes folder into RDF XML string
	 * @param folder
	 * @param includeAbout - whether or not to include folder.getAbout() value or not
	 * @return
	 */
	public static String serializeFolder(Folder folder, boolean includeAbout) {
		// Output is the RDF document start, one folder element, then the closing root tag.
		StringBuffer RDF = new StringBuffer(RDF_Description_Start);
		RDF.append(serializeFolderDescription(folder, includeAbout));
		RDF.append(RDF_Description_End);
		return RDF.toString();
	}

	/**
	 * Clone a folder
	 */
	public static Folder cloneFolder(Folder folder) {
		// The clone gets its own new Parent, so changing the clone's parent object leaves the
		// original's untouched.
		Folder clone = new Folder();
		clone.setAbout(folder.getAbout());
		clone.setDescription(folder.getDescription());
		clone.setTitle(folder.getTitle());
		Parent clonedParent = new Parent();
		// A folder with no parent gets a parent with no resource.
		clonedParent.setResource(folder.getParent() != null ? folder.getParent().getResource() : null);
		clone.setParent(clonedParent);
		return clone;
	}
	
	/**
	 * Serializes folders into RDF XML string
	 * @param folders
	 * @return
	 */
	public static String serializeFolders(Folders folders) {
		// Folders are written in list order; an empty list gives a root element with no children.
		StringBuffer contents = new StringBuffer(RDF_Description_Start);
		for(Folder folder : folders.getFolder()){
			String rdf = serializeFolderDescription(folder);
			contents.append(rdf);
		}
		contents.append(RDF_Description_End);
		return contents.toString();
	}

	/**
	 * Clone a list of folder
	 */
	public static Folders cloneFolders(Folders folders) {
		// Builds a new Folders holding clones, leaving the source list unchanged.
		Folders clone = new Folders();
		for (Folder folder : folders.getFolder()) {
			Folder clonedFolder = cloneFolder(folder);
			clone.getFolder().add(clonedFolder);
		}
		return clone;
	}

	private static String serializeFolderDescription(Folder folder) {
		return serializeFolderDescription(folder, true);
	}
	
	private static String serializeFolderDescription(Folder folder, boolean includeAbout) {
		StringBuffer rdf = new StringBuffer(folderDescriptionRDF_Start_1);

		// With includeAbout false or a null about, rdf:about is written empty: about "X" with
		// includeAbout false gives rdf:about="".
		String folderAbout = "";
		if(folder.getAbout() != null && includeAbout) {
			folderAbout = folder.getAbout();
		}

		rdf.append(folderAbout);
		rdf.append(folderDescriptionRDF_End_1);
		rdf.append(folderTitleRDF_Start);
		// A null title or description still writes the element, only empty, so every folder
		// element has title, description and parent in that fixed order.
		String title = folder.getTitle();
		if(title != null)
			rdf.append(XMLUtil.escapeStringForXML(title));
		rdf.append(folderTitleRDF_End);
		rdf.append(folderDescRDF_Start);
		String description = folder.getDescription();
		if(description != null)
			rdf.append(XMLUtil.escapeStringForXML(description));
		rdf.append(folderDescRDF_End);
		rdf.append(folderParentRDF_Start);
		// The parent element is always written, and is empty for a folder with no parent.
		String resource = folder.getParent() != null ? folder.getParent().getResource() : null;
		if(resource != null)
			rdf.append(XMLUtil.escapeStringForXML(resource));
		rdf.append(folderParentRDF_End); 
		rdf.append(folderDescriptionRDF_End_2);
		return rdf.toString();
	}
	
	/**
	 * Serializes contained resources into RDF XML string
	 * @param containedResources
	 * @return
	 */
	public static String serializeContainedResources(ContainedResources containedResources) {
		// Resource entries are always written before folder entries, whatever order they were
		// added in.
		StringBuffer resources = new StringBuffer();
		for(ContainedResource containedResource : containedResources.getContainedResource()){
			resources.append(containedResourceRDF_Start);
			resources.append(XMLUtil.escapeStringForXML(containedResource.getResource()));
			resources.append(containedResourceRDF_End);
		}
		for(ContainedFolder containedFolder : containedResources.getContainedFolder()){
			resources.append(containedFolderRDF_Start);
			resources.append(XMLUtil.escapeStringForXML(containedFolder.getResource()));
			resources.append(containedFolderRDF_End);
		}
		StringBuffer rdf = new StringBuffer(containedResourcesRDF_Start);
		rdf.append(resources.toString());
		rdf.append(containedResourcesRDF_End);
		return rdf.toString();
	}
	
	/**
	 * Turns each folder element outside a resourcesFeed into a Folder, built when the element
	 * closes. Inside a resourcesFeed, folder and resource elements are collected by text into
	 * childFolders and folderResources, which are renewed at each top-level folder start.
	 */
	public static class SAXRDFFolderResourcesHandler extends DefaultHandler  {
		boolean inFolder;
		boolean inUrl;
		boolean inTitle;
		boolean inSummary;
		boolean inParent;
		boolean inFolderResources;
		boolean inResource;
		/**
		 * Fields of the folder being read: set between its start and end tags, reset at each new
		 * top-level folder.
		 */
		String url;
		String name;
		String summary;
		Parent parent;
		List<String> folderResources = new ArrayList<String>();
		List<String> childFolders = new ArrayList<String>();
		/**
		 * Shared text buffer, reset at the start of each recognised element, so it only holds text
		 * from the latest one.
		 */
		StringBuffer textContent = new StringBuffer();
		private List<Folder> folders = new ArrayList<Folder>();
		
		public List<Folder> getFolders() {
			return folders;
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			
			// folder, title, description and parent match on local name, but resourcesFeed,
			// resource and url match on qualified name, so those three only match when written
			// without a prefix.
			if ("folder".equals(localName)) {
				inFolder = true;
				// A folder inside a feed is a child reference, so the current folder's fields are
				// kept.
				if(!inFolderResources) {
					// Looked up by qualified attribute name, so a prefix other than rdf gives
					// null.
					url = attributes.getValue("rdf:about");
					this.name = null;
					summary = null;
					parent = null;
					folderResources = new ArrayList<String>();
					childFolders = new ArrayList<String>();
				}
				textContent = new StringBuffer();
			}
			else if ("resourcesFeed".equals(name)) {
				inFolderResources = true;
				textContent = new StringBuffer();
			}
			else if ("resource".equals(name)) {
				inResource = true;
				textContent = new StringBuffer();
			}
			else if ("title".equals(localName)) {
				inTitle = true;
				textContent = new StringBuffer();
			}
			else if ("description".equals(localName)) {
				inSummary = true;
				textContent = new StringBuffer();
			}
			else if ("parent".equals(localName)) {
				inParent = true;
				String parentURL = attributes.getValue("rdf:resource");
				// The parent URL comes from the attribute, not text; a folder without a parent
				// element keeps parent null.
				parent = new Parent();
				parent.setResource(parentURL);
				textContent = new StringBuffer();
			}
			else if ("url".equals(name)) {
				inUrl = true;
				textContent = new StringBuffer();
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) {
			if ("folder".equals(localName)) {
				inFolder = false;
				// The fields are read here when the element closes, after being reset at its start.
				if(!inFolderResources) {
					Folder folder = new Folder();
					folder.setAbout(url);
					folder.setTitle(this.name);
					folder.setDescription(summary);
					folder.setParent(parent);
					folders.add(folder);
				} else {
					// Inside a feed, the folder's text becomes a child folder entry.
					childFolders.add(textContent.toString());
				}
			}
			else if ("resourcesFeed".equals(name)) {
				inFolderResources = false;
			}
			else if ("resource".equals(name)) {
				inResource = false;
				if(inFolderResources) {
					// Resource text is only kept inside a feed.
					folderResources.add(textContent.toString());
				}
			}
			else if ("title".equals(localName)) {
				inTitle = false;
				// The title goes into the name field; this is needed because the parameter of the
				// same name shadows it.
				this.name = textContent.toString();
			}
			else if ("description".equals(localName)) {
				inSummary = false;
				summary = textContent.toString();
			}
			else if ("parent".equals(localName)) {
				inParent = false;
			}
			else if ("url".equals(name)) {
				inUrl = false;
				url = textContent.toString();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text is appended only while a text-bearing element is open, so whitespace between
			// elements is dropped; appending also joins text that SAX delivers in several chunks.
			if(inTitle) {
				textContent.append(ch,  start, length);
			}
			if(inSummary) {
				textContent.append(ch,  start, length);
			}
			if(inUrl) {
				textContent.append(ch, start, length);
			}
			if(inResource && inFolderResources) {
				textContent.append(ch, start, length);
			}
			if(inFolder && inFolderResources) {
				textContent.append(ch, start, length);
			}
		}
		
		
	}

	/**
	 * Reads only start-tag attributes: containedResource and taggedResource URLs go to resources,
	 * containedFolder URLs to folders. Elements without rdf:resource are skipped.
	 */
	public static class SAXRDFResourcesFeedHandler extends DefaultHandler  {
		boolean inFolder;
		boolean inUrl;
		boolean inTitle;
		boolean inSummary;
		boolean inParent;
		boolean inFolderResources;
		boolean inResource;
		List<String> folders = new ArrayList<String>();
		List<String> resources = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();
		
		public List<String> getResources() {
			return resources;
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {

			if ("containedResource".equals(localName)) {
				String url = attributes.getValue("rdf:resource");
				if(url != null)
					resources.add(url);
			}
			else if ("containedFolder".equals(localName)) {
				String url = attributes.getValue("rdf:resource");
				if(url != null)
					folders.add(url);
			}
			else if ("taggedResource".equals(localName))
			{
				String url = attributes.getValue("rdf:resource");
				if(url != null)
					resources.add(url);
			}
		}

		/**
		 * Everything needed comes from start-tag attributes, so end tags and text are ignored.
		 */
		@Override
		public void endElement(String uri, String localName, String name) {
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
		}
	}
}
