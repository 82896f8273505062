/*
 * Converts folder metadata and folder-content listings between RDF/XML text and the Folder,
 * Folders and ContainedResources objects. Reading goes through a SAX parser from SAXParserUtil,
 * driven by one of two nested handlers: SAXRDFFolderResourcesHandler collects folder descriptions,
 * and SAXRDFResourcesFeedHandler collects the rdf:resource URIs of contained folders and
 * resources. Writing joins the fixed string fragments held in the static fields, with
 * serializeFolderDescription producing one ns:folder element that serializeFolder and
 * serializeFolders wrap in an rdf:RDF root. Parse errors are printed and not rethrown, so each
 * deserialize method then returns its default result.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.folder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalvetec.com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import jalvetec.com.ibm.rdm.fronting.server.common.util.XMLUtil;

public class FolderUtil {

	/**
	 * MIME type matching the RDF/XML text the serialize methods produce.
	 */
	public static final String FOLDER_CONTENT_TYPE = "application/rdf+xml"; //$NON-NLS-1$
	

	static private String RDF_Description_Start = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">";//$NON-NLS-1$
	static private String RDF_Description_End = "</rdf:RDF>";//$NON-NLS-1$

	/**
	 * The about URI is inserted between this fragment and folderDescriptionRDF_End_1 to form the
	 * opening ns:folder tag.
	 */
	static private String folderDescriptionRDF_Start_1 = "<ns:folder xmlns:ns=\"http://com.ibm.rdm/navigation#\" rdf:about=\"";//$NON-NLS-1$

	static private String folderDescriptionRDF_End_1 = "\">";//$NON-NLS-1$


	static private String folderDescriptionRDF_End_2 = "</ns:folder>";//$NON-NLS-1$

	static private String folderTitleRDF_Start = "<ns:title xmlns:ns=\"http://purl.org/dc/terms/\">";//$NON-NLS-1$

	static private String folderTitleRDF_End = "</ns:title>";//$NON-NLS-1$

	static private String folderDescRDF_Start = "<ns:description xmlns:ns=\"http://purl.org/dc/terms/\">";//$NON-NLS-1$

	static private String folderDescRDF_End = "</ns:description>";//$NON-NLS-1$

	/**
	 * The parent URI is written between these two fragments as an attribute value, so a missing
	 * parent still yields an ns:parent element with an empty rdf:resource.
	 */
	static private String folderParentRDF_Start = "<ns:parent rdf:resource=\"";//$NON-NLS-1$

	static private String folderParentRDF_End = "\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>";//$NON-NLS-1$


	/**
	 * Wraps a content listing in an ns:containedResources element whose empty rdf:about refers to
	 * the document itself.
	 */
	static private String  containedResourcesRDF_Start = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><ns:containedResources xmlns:ns=\"http://com.ibm.rdm/navigation#\" rdf:about=\"\">";//$NON-NLS-1$

	static private String  containedResourcesRDF_End = "</ns:containedResources></rdf:RDF>";//$NON-NLS-1$

	static private String containedResourceRDF_Start = "<ns:containedResource rdf:resource=\"";//$NON-NLS-1$

	static private String containedResourceRDF_End = "\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>";//$NON-NLS-1$

	static private String containedFolderRDF_Start = "<ns:containedFolder rdf:resource=\"";//$NON-NLS-1$

	static private String containedFolderRDF_End = "\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>";//$NON-NLS-1$

	
	/**
	 * Same as passing a null url, so the folder keeps whatever URI the parsed XML gave it.
	 */
	public static Folder deserializeFolder(final InputStream contents) {
		return deserializeFolder(contents, null);
	}
	
	
	/**
	 * Returns only the first folder in the stream, or null when the stream holds none or parsing
	 * fails; a non-null url replaces the URI taken from rdf:about or a url element.
	 */
	public static Folder deserializeFolder(final InputStream contents, final String url) {


		SAXParser parser = SAXParserUtil.getDocumentBuilder();
		Folder result = null;
		try {
			SAXRDFFolderResourcesHandler  handler = new SAXRDFFolderResourcesHandler();
			parser.parse(contents, handler);
			List<Folder> folders = handler.folders;
			if (!folders.isEmpty()) {
				result = folders.get(0);
				if (url!=null)result.setAbout(url);
			}

		} catch (SAXException e) {
			// Errors are printed and not rethrown, so callers must handle a null result rather
			// than an exception.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return result;

	}



	/**
	 * Returns every folder the handler found, in document order; because addAll runs only after
	 * parse returns, a parse error leaves the result an empty Folders.
	 */
	public static Folders deserializeFolders(final InputStream contents) {

		SAXParser parser = SAXParserUtil.getDocumentBuilder()	;
		Folders result = new Folders();
		try {
			SAXRDFFolderResourcesHandler  handler = new SAXRDFFolderResourcesHandler();
			parser.parse(contents, handler);
			result.getFolder().addAll(handler.getFolders()); 

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return result;

	}

	/**
	 * Child folder URIs come from containedFolder elements, and child resource URIs come from both
	 * containedResource and taggedResource elements, each read from its rdf:resource attribute; a
	 * parse error leaves both lists empty.
	 */
	public static ContainedResources deserializeContainedResources(final InputStream contents) {


		SAXParser parser = SAXParserUtil.getDocumentBuilder();

		ContainedResources result = new ContainedResources();
		try {
			SAXRDFResourcesFeedHandler handler = new SAXRDFResourcesFeedHandler();
			parser.parse(contents, handler);


			// Each URI string is wrapped in its own object in document order, and duplicates are
			// kept.
			for (String f: handler.folders){
				ContainedFolder child = new ContainedFolder();
				child.setResource(f);
				result.getContainedFolder().add(child);

			}

			for (String r:handler.resources)  {
				ContainedResource res = new ContainedResource();
				res.setResource(r);
				result.getContainedResource().add(res);
			}


		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return result;

	}


	public static String serializeFolder(final Folder folderToSerialize) {

		return serializeFolder(folderToSerialize, true);

	}

	/**
	 * With addAbout false, or with a null about, the folder is written with an empty rdf:about;
	 * the one-argument form passes true.
	 */
	public static String serializeFolder(final Folder folderToSerialize, boolean addAbout) {

		StringBuffer sb = new StringBuffer(RDF_Description_Start);

		sb.append(serializeFolderDescription(folderToSerialize, addAbout));

		sb.append(RDF_Description_End );
		return sb.toString();

	}

	/**
	 * Copies the about, description and title values and builds a new Parent holding the same
	 * parent URI, so changing the clone's parent does not touch the original's; a null parent
	 * becomes a Parent with a null resource, which serializes the same way.
	 */
	public static Folder cloneFolder(final Folder folderToClone) {

		Folder cloned = new Folder();


		cloned.setAbout(folderToClone.getAbout());
		
		cloned.setDescription(folderToClone.getDescription());

		cloned.setTitle(folderToClone.getTitle());


		final Parent parentFolder = new Parent();
		parentFolder.setResource(folderToClone.getParent() != null ? folderToClone.getParent().getResource() : null);
		cloned.setParent(parentFolder);

		return cloned;


	}

	/**
	 * Writes each folder with its about URI, one ns:folder element after another inside a single
	 * rdf:RDF root; an empty Folders gives just the root element.
	 */
	public static String serializeFolders(final Folders folders) {

		StringBuffer contents = new StringBuffer(RDF_Description_Start);


		for(Folder folder: folders.getFolder()){
			String rdf = serializeFolderDescription(folder);
			contents.append(rdf);

		}
		contents.append(RDF_Description_End);
		return contents.toString();

	}

	/**
	 * Calls cloneFolder for each entry in order, so the copies share no Parent objects with the
	 * source list.
	 */
	public static Folders cloneFolders(final Folders foldersToClone) {

		Folders clonedFolders = new Folders();

		for (Folder folder: foldersToClone.getFolder()){
			Folder cloned = cloneFolder(folder);
			clonedFolders.getFolder().add(cloned);

		}
		
		return clonedFolders;
	}






    private static String serializeFolderDescription(final Folder folderToSerialize) {

        return serializeFolderDescription(folderToSerialize, true);
    }

    /**
     * Example: about f1, title T, no description and parent p give an ns:folder with rdf:about f1,
     * a title holding T as returned by XMLUtil.escapeStringForXML, an empty ns:description, and
     * ns:parent with rdf:resource p, with a newline after each element. Title, description and
     * parent pass through escapeStringForXML; the about URI is written as given.
     */
    private static String serializeFolderDescription(final Folder folderToSerialize, boolean addAbout) {

        StringBuffer sb = new StringBuffer(folderDescriptionRDF_Start_1);
        // A null about and addAbout false both produce an empty rdf:about value rather than the
        // text null.
        String about = (folderToSerialize.getAbout()==null || addAbout != true) ? "" : folderToSerialize.getAbout(); //$NON-NLS-1$
        sb.append(about).append(folderDescriptionRDF_End_1).append("\n"); //$NON-NLS-1$
        sb.append(folderTitleRDF_Start);
        String value = folderToSerialize.getTitle();
        // A null title or description still writes its element, left empty.
        if (value!=null)
            sb.append(XMLUtil.escapeStringForXML(value));
        sb.append(folderTitleRDF_End).append("\n"); //$NON-NLS-1$
        sb.append(folderDescRDF_Start);

        value = folderToSerialize.getDescription();
        if (value!=null)
            sb.append(XMLUtil.escapeStringForXML(value));
        sb.append(folderDescRDF_End).append("\n"); //$NON-NLS-1$

        sb.append(folderParentRDF_Start);
        // A null parent object is written as an empty parent element, like a null parent resource.
        value = folderToSerialize.getParent() != null ? folderToSerialize.getParent().getResource() : null;
        if (value!=null)
            sb.append(XMLUtil.escapeStringForXML(value));
        sb.append(folderParentRDF_End);

        sb.append("\n").append(folderDescriptionRDF_End_2).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

        return sb.toString();
    }




	/**
	 * Writes all containedResource entries before all containedFolder entries, so the relative
	 * order of the two kinds is not kept; with both lists empty only the wrapper element is
	 * returned. Each URI passes through XMLUtil.escapeStringForXML.
	 */
	public static String serializeContainedResources(final ContainedResources containedResources) {

		StringBuffer sb = new StringBuffer();

		for (ContainedResource cr: containedResources.getContainedResource()) {			
			sb.append(containedResourceRDF_Start);
			sb.append(XMLUtil.escapeStringForXML(cr.getResource()));
			sb.append(containedResourceRDF_End);
		}
		for (ContainedFolder cf: containedResources.getContainedFolder()) {			
			sb.append(containedFolderRDF_Start);
			sb.append(XMLUtil.escapeStringForXML(cf.getResource()));
			sb.append(containedFolderRDF_End);
		}

		StringBuffer resources = new StringBuffer(containedResourcesRDF_Start);
		resources.append(sb.toString());
		resources.append(containedResourcesRDF_End );


		return resources.toString();
	}



	/**
	 * Gathers folder descriptions from a SAX stream. A folder element outside any resourcesFeed
	 * starts a new description and resets the per-folder fields, and its end builds a Folder from
	 * url, name, summary and parent. Inside a resourcesFeed, folder and resource elements instead
	 * have their text recorded in childFolders and folderResources.
	 */
	public static class SAXRDFFolderResourcesHandler extends DefaultHandler {

		boolean inFolder;
		boolean inUrl;
		boolean inTitle;
		boolean inSummary;
		boolean inParent;
		boolean inFolderResources;
		boolean  inResource;


		String url;
		String name;
		String summary;
		Parent parent ;
		/**
		 * Collect the text of resource and folder elements inside a resourcesFeed; both are
		 * replaced by new lists when a top-level folder starts.
		 */
		List<String> folderResources = new ArrayList<String>();
		List<String> childFolders = new ArrayList<String>();
		
		/**
		 * Holds the text of the element being read; each recognised start tag replaces it, so only
		 * text after the latest such tag is kept.
		 */
		StringBuffer textContent = new StringBuffer();

		private List<Folder> folders = new ArrayList<Folder>();

		public List<Folder> getFolders() {
			return folders;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
		 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String name, String localName, String qName, Attributes atts) throws SAXException {

			// folder, title, description and parent are matched on localName, while resourcesFeed,
			// resource and url are matched on qName, so those three must appear without a
			// namespace prefix.
			if ("folder".equals(localName)){
				inFolder = true;
				if (!inFolderResources){
					// The folder URI starts as rdf:about and is replaced if a url element ends
					// later inside the folder.
					url = atts.getValue("rdf:about");
					this.name = null;
					this.summary = null;
					this.parent = null;
					this.folderResources =  new ArrayList<String>();
					this.childFolders = new ArrayList<String>();
				} 
				textContent = new StringBuffer();
			} else if ("resourcesFeed".equals(qName)){
				inFolderResources = true;
				textContent = new StringBuffer();	
			} else if ("resource".equals(qName)){
				inResource = true;
				textContent = new StringBuffer();	
			}  else if ("title".equals(localName)){
				inTitle = true;
				textContent = new StringBuffer();
			}  else if ("description".equals(localName)){
				inSummary = true;
				textContent = new StringBuffer();
			}  else if ("parent".equals(localName)){
				inParent = true;
				// The parent URI comes from the rdf:resource attribute; text inside the element is
				// not collected, because characters does not check inParent.
				String url = atts.getValue("rdf:resource");
				this.parent = new Parent();
				this.parent.setResource(url);
				textContent = new StringBuffer();
			} else if ("url".equals(qName)){
				inUrl = true;
				textContent = new StringBuffer();
			} 
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
		 * java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String name, String localName, String qName) {

			if ("folder".equals(localName)){
				inFolder = false;
				if (!inFolderResources){
					// Example: a folder with rdf:about a, a title with text T and a url with text
					// b yields a Folder with about b and title T, with description and parent null
					// because both were reset when the folder started.
					Folder child = new Folder();
					child.setAbout(url);
					child.setTitle(this.name);
					// summary is reset at the start of each top-level folder, so a folder without a
					// description gets none.
					child.setDescription(this.summary);
					child.setParent(parent);
					this.folders.add(child);
				} else {
					// Inside a resourcesFeed, a folder contributes its text as a child folder
					// entry rather than a new Folder.
					this.childFolders.add(textContent.toString());
				}


			} else if ("resourcesFeed".equals(qName)){
				inFolderResources = false;
			} else if ("resource".equals(qName)){
				inResource = false;
				if (inFolderResources){
					this.folderResources.add(textContent.toString());
				}
			} else if ("title".equals(localName)){
				inTitle = false;
				// Each title end overwrites name, so with several titles in one folder the last
				// one wins.
				this.name = textContent.toString();
			} else if ("description".equals(localName)){
				inSummary = false;
				this.summary = textContent.toString();
			} else if ("parent".equals(localName)){
				inParent = false;
			} else if ("url".equals(qName)){
				inUrl = false;
				url = textContent.toString();

			} 
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may deliver an element's text in several chunks, so the chunks are appended
			// rather than assigned; text is kept only while a title, description or url is open,
			// or a resource or folder inside a resourcesFeed.
			if (inTitle) {
				textContent.append(ch, start, length);
			}
			if (inSummary) {
				textContent.append(ch, start, length);
			}
			if (inUrl) {
				textContent.append(ch, start, length);
			}
			if (inResource && inFolderResources) {
				textContent.append(ch, start, length);
			}
			if (inFolder && inFolderResources) {
				textContent.append(ch, start, length);
			}
		}


	}

	/**
	 * Collects the rdf:resource URIs of containedFolder elements into folders, and those of
	 * containedResource and taggedResource elements into resources, in document order; elements
	 * lacking the attribute are skipped. Only start tags are used, so element text is never read.
	 */
	public static class SAXRDFResourcesFeedHandler extends DefaultHandler {

		boolean inFolder;
		boolean inUrl;
		boolean inTitle;
		boolean inSummary;
		boolean inParent;
		boolean inFolderResources;
		boolean  inResource;


		List<String> folders = new ArrayList<String>();
		List<String> resources = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();

		public List<String> getResources() {
			return resources;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
		 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String name, String localName, String qName, Attributes atts) throws SAXException {

			if ("containedResource".equals(localName)){
				final String url = atts.getValue("rdf:resource");
				if (url!=null)this.resources.add(url);
			} else if ("containedFolder".equals(localName)){
				final String url = atts.getValue("rdf:resource");
				if (url!=null)this.folders.add(url);
				
			} else if ("taggedResource".equals(localName)){
				final String url = atts.getValue("rdf:resource");
				if (url!=null)this.resources.add(url);
			} 
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
		 * java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String name, String localName, String qName) {


		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {

		}
		
		
	}
}
