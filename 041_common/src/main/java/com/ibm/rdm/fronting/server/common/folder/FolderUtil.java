/*
 * Converts folder metadata between RDF/XML and the Folder, Folders and ContainedResources objects.
 * Each deserialize method runs a fresh SAX handler over the stream and then copies what it
 * collected into a result object. Parse and I/O errors are printed, and a default result is
 * returned in their place. The serialize methods build the XML by joining fixed string fragments
 * with XML-escaped values, so element names, namespaces and attribute order come only from the
 * constants below. Handler instances keep parse state in fields, so each one serves a single
 * parse.
 */
package com.ibm.rdm.fronting.server.common.folder;

import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FolderUtil {

    /**
     * SAX handler that turns each top-level folder element into a Folder, kept in document order.
     * Text from whichever element was opened last is gathered into one shared buffer and read when
     * that element closes.
     */
    public static class SAXRDFFolderResourcesHandler extends DefaultHandler {
        boolean inFolder;
        boolean inUrl;
        boolean inTitle;
        boolean inSummary;
        boolean inParent;
        boolean inFolderResources;
        boolean inResource;
        /**
         * Set from the folder's rdf:about attribute at its start tag and replaced by the text of a
         * url element if one closes before the folder does.
         */
        String url;
        /**
         * Holds the folder title; startElement and endElement have a parameter of the same name,
         * so they reach this field as this.name.
         */
        String name;
        String summary;
        Parent parent;
        List<String> folderResources = new ArrayList<String>();
        List<String> childFolders = new ArrayList<String>();
        /**
         * Emptied at the start of each recognized element, so when an element closes it holds only
         * the text seen since the most recently opened recognized element.
         */
        StringBuffer textContent = new StringBuffer();
        private List<Folder> folders = new ArrayList<Folder>();

        public List<Folder> getFolders() {
            return this.folders;
        }

        /**
         * "folder", "title", "description" and "parent" are matched on the local name.
         * "resourcesFeed", "resource" and "url" are matched on the qualified name, so they match
         * only when written without a namespace prefix.
         */
        public void startElement(String uri, String localName, String name,
                                 Attributes attributes) throws SAXException {
            if ("folder".equals(localName)) {
                inFolder = true;
                // Per-folder state is reset only for a top-level folder.
                if (inFolderResources == false) {
                    // May be null when the attribute is absent, and a later url element can still
                    // supply the value.
                    url = attributes.getValue("rdf:about");
                    this.name = null;
                    summary = null;
                    parent = null;
                    folderResources = new ArrayList<String>();
                    childFolders = new ArrayList<String>();
                }
                textContent = new StringBuffer();
            } else if ("resourcesFeed".equals(name)) {
                inFolderResources = true;
                textContent = new StringBuffer();
            } else if ("resource".equals(name)) {
                inResource = true;
                textContent = new StringBuffer();
            } else if ("title".equals(localName)) {
                inTitle = true;
                textContent = new StringBuffer();
            } else if ("description".equals(localName)) {
                inSummary = true;
                textContent = new StringBuffer();
            } else if ("parent".equals(localName)) {
                inParent = true;
                // This local variable hides the url field, so the folder's own URL is left
                // unchanged.
                String url = attributes.getValue("rdf:resource");
                parent = new Parent();
                parent.setResource(url);
                textContent = new StringBuffer();
            } else if ("url".equals(name)) {
                inUrl = true;
                textContent = new StringBuffer();
            }

        }

        /**
         * A folder closing outside a resources feed produces a Folder from the title, description,
         * parent and URL gathered since its start tag.
         */
        public void endElement(String uri, String localName, String name) {
            if ("folder".equals(localName)) {
                inFolder = false;
                if (inFolderResources == false) {
                    Folder folder = new Folder();
                    folder.setAbout(url);
                    folder.setTitle(this.name);
                    folder.setDescription(summary);
                    folder.setParent(parent);
                    folders.add(folder);
                } else {
                    childFolders.add(textContent.toString());
                }
            } else if ("resourcesFeed".equals(name)) {
                inFolderResources = false;
            } else if ("resource".equals(name)) {
                inResource = false;
                if (inFolderResources) {
                    folderResources.add(textContent.toString());
                }
            } else if ("title".equals(localName)) {
                inTitle = false;
                this.name = textContent.toString();
            } else if ("description".equals(localName)) {
                inSummary = false;
                summary = textContent.toString();
            } else if ("parent".equals(localName)) {
                inParent = false;
            } else if ("url".equals(name)) {
                inUrl = false;
                // Because the url element usually closes before its folder, its text replaces the
                // rdf:about value read at the folder's start.
                url = textContent.toString();
            }
        }


        /**
         * Text is kept only inside title, description or url, or inside a resource or folder
         * within a resources feed; all other character data is dropped.
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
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
     * Same parsing as the parent handler, but top-level folders are stored in a map keyed by
     * folder URL and sorted by that key.
     */
    public static class SAXRDFFolderResourcesMapHandler extends SAXRDFFolderResourcesHandler {
        /**
         * This field hides the parent's private list, so the inherited getFolders stays empty for
         * this handler; callers must use getFoldersMap.
         */
        private TreeMap<String,Folder> folders = new TreeMap<String,Folder>();
         
        public TreeMap<String,Folder> getFoldersMap() {
            return this.folders;
        }

        /**
         * Repeats the parent's element handling step for step and differs only in where a finished
         * Folder is stored.
         */
        public void endElement(String uri, String localName, String name) {
            if ("folder".equals(localName)) {
                inFolder = false;
                if (inFolderResources == false) {
                    Folder folder = new Folder();
                    folder.setAbout(url);
                    folder.setTitle(this.name);
                    folder.setDescription(summary);
                    folder.setParent(parent);
                    // A later folder with the same URL replaces the earlier one. TreeMap rejects a
                    // null key, so a folder with neither rdf:about nor a url element makes this
                    // put throw NullPointerException.
                    folders.put(url, folder);
                } else {
                    childFolders.add(textContent.toString());
                }
            } else if ("resourcesFeed".equals(name)) {
                inFolderResources = false;
            } else if ("resource".equals(name)) {
                inResource = false;
                if (inFolderResources) {
                    folderResources.add(textContent.toString());
                }
            } else if ("title".equals(localName)) {
                inTitle = false;
                this.name = textContent.toString();
            } else if ("description".equals(localName)) {
                inSummary = false;
                summary = textContent.toString();
            } else if ("parent".equals(localName)) {
                inParent = false;
            } else if ("url".equals(name)) {
                inUrl = false;
                url = textContent.toString();
            }
        }


    }

    /**
     * Collects the rdf:resource attribute values of containedFolder, containedResource and
     * taggedResource elements. Element text is ignored.
     */
    public static class SAXRDFResourcesFeedHandler extends DefaultHandler {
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
            return this.resources;
        }

        public void startElement(String uri, String localName, String name,
                                 Attributes attributes) throws SAXException {
            // Elements without rdf:resource are skipped. Tagged resources go into the same list as
            // contained resources, in document order.
            if ("containedResource".equals(localName)) {
                String url = attributes.getValue("rdf:resource");
                if (url != null) {
                    resources.add(url);
                }
            } else if ("containedFolder".equals(localName)) {
                String url = attributes.getValue("rdf:resource");
                if (url != null) {
                    folders.add(url);
                }
            } else if ("taggedResource".equals(localName)) {
                String url = attributes.getValue("rdf:resource");
                if (url != null) {
                    resources.add(url);
                }
            }

        }

        /**
         * Every value comes from start-tag attributes, so no work is needed at end tags or for
         * character data.
         */
        public void endElement(String uri, String localName, String name) {

        }


        public void characters(char[] ch, int start, int length) throws SAXException {

        }

    }

    /**
     * Content type of the RDF/XML documents produced and read here.
     */
    public static final String FOLDER_CONTENT_TYPE = "application/rdf+xml";


    /**
     * Envelope used around one or more folder descriptions; serializeFolder and serializeFolders
     * put these around the output of serializeFolderDescription.
     */
    private static String RDF_Description_Start = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">";
    private static String RDF_Description_End = "</rdf:RDF>";

    private static String folderDescriptionRDF_Start_1 = "<ns:folder xmlns:ns=\"http://com.ibm.rdm/navigation#\" rdf:about=\"";
    private static String folderDescriptionRDF_End_1 = "\">";
    private static String folderDescriptionRDF_End_2 = "</ns:folder>";
    private static String folderTitleRDF_Start = "<ns:title xmlns:ns=\"http://purl.org/dc/terms/\">";
    private static String folderTitleRDF_End = "</ns:title>";
    private static String folderDescRDF_Start = "<ns:description xmlns:ns=\"http://purl.org/dc/terms/\">";
    private static String folderDescRDF_End = "</ns:description>";
    private static String folderParentRDF_Start = "<ns:parent rdf:resource=\"";
    private static String folderParentRDF_End = "\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>";

    /**
     * Opening of a containedResources document, including the rdf:RDF wrapper and an empty
     * rdf:about.
     */
    private static String containedResourcesRDF_Start = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><ns:containedResources xmlns:ns=\"http://com.ibm.rdm/navigation#\" rdf:about=\"\">";
    private static String containedResourcesRDF_End = "</ns:containedResources></rdf:RDF>";

    private static String containedResourceRDF_Start = "<ns:containedResource rdf:resource=\"";
    private static String containedResourceRDF_End = "\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>";

    private static String containedFolderRDF_Start = "<ns:containedFolder rdf:resource=\"";
    private static String containedFolderRDF_End = "\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>";

    /**
     * de-serializes a Folder
     *
     * @param rdfResource the RDF input to parse
     * @return the de-serialized Folder, or null if none was found
     */
    public static Folder deserializeFolder(InputStream rdfResource) {
        // Keeps whatever URL the document gives the folder.
        return deserializeFolder(rdfResource, null);
    }

    /**
     * Returns only the first top-level folder. A non-null defaultUrl replaces that folder's parsed
     * URL, and a document with no folders gives null.
     */
    public static Folder deserializeFolder(InputStream rdfResource, String defaultUrl) {
        SAXParser saxParser = SAXParserUtil.getDocumentBuilder();

        Folder folder = null;
        try {
            SAXRDFFolderResourcesHandler handler = new SAXRDFFolderResourcesHandler();
            saxParser.parse(rdfResource, handler);

            // Reads the handler's private list directly, which the enclosing class is allowed to
            // do.
            List<Folder> folders = handler.folders;
            if (!folders.isEmpty()) {
                folder = folders.get(0);
                if (defaultUrl != null)
                    folder.setAbout(defaultUrl);
            }
        } catch (SAXException e1) {
            // The result is assigned only after a successful parse, so any parse or I/O error also
            // gives null.
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return folder;
    }

    /**
     * On a parse or I/O error the returned Folders is empty, because folders are copied only after
     * parsing finishes.
     */
    public static Folders deserializeFolders(InputStream rdfResource) {
        SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
        Folders folders = new Folders();
        try {
            SAXRDFFolderResourcesHandler handler = new SAXRDFFolderResourcesHandler();
            saxParser.parse(rdfResource, handler);

            List<Folder> srcFolders = handler.getFolders();
            
            folders.getFolder().addAll(srcFolders);
        } catch (SAXException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return folders;
    }

    /**
     * Unlike the other deserializers, this one returns null rather than an empty result when
     * parsing fails.
     */
    public static TreeMap<String,Folder> deserializeFoldersIntoMap(InputStream rdfResource) {
        SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
        TreeMap<String,Folder> folders = null;
        try {
            SAXRDFFolderResourcesMapHandler handler = new SAXRDFFolderResourcesMapHandler();
            saxParser.parse(rdfResource, handler);
            folders = handler.getFoldersMap();
        } catch (SAXException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return folders;
    }

    /**
     * Folders and resources land in separate lists, each in document order, and tagged resources
     * count as contained resources.
     */
    public static ContainedResources deserializeContainedResources(InputStream rdfResource) {
        SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
        ContainedResources containedResources = new ContainedResources();
        try {
            SAXRDFResourcesFeedHandler handler = new SAXRDFResourcesFeedHandler();
            saxParser.parse(rdfResource, handler);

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
        } catch (SAXException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return containedResources;
    }

    /**
     * serialize a Folder
     *
     * @param folder the Folder object to serialize
     * @return String the serialized Folder object
     */
    public static String serializeFolder(Folder folder) {
        // Always writes the folder's URL as rdf:about.
        return serializeFolder(folder, true);
    }

    /**
     * With writeAbout false, rdf:about is written as an empty string, even when the folder has a
     * URL.
     */
    public static String serializeFolder(Folder folder, boolean writeAbout) {
        StringBuffer rdfDescription = new StringBuffer(RDF_Description_Start);

        rdfDescription.append(serializeFolderDescription(folder, writeAbout, false));
        rdfDescription.append(RDF_Description_End);

        return rdfDescription.toString();
    }

    /**
     * Makes a new Folder and a new Parent rather than sharing the source's Parent. A source with
     * no parent still gets a Parent whose resource is null; this serializes the same as having no
     * parent.
     */
    public static Folder cloneFolder(Folder folder) {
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
     * Writes every folder with its URL and leaves parent references exactly as stored.
     */
    public static String serializeFolders(Folders folders) {
        StringBuffer contents = new StringBuffer();

        contents.append(RDF_Description_Start);

        for (Folder folder : folders.getFolder()) {
            String rdf = serializeFolderDescription(folder);
            contents.append(rdf);
        }

        contents.append(RDF_Description_End);

        return contents.toString();
    }

    /**
     * Differs from serializeFolders only in passing each parent reference, with the folder's URL
     * as base, through RelativeUriUtil.resolveRelativeUri before writing it.
     */
    public static String serializeFoldersForGet(Folders folders) {
        StringBuffer contents = new StringBuffer();

        contents.append(RDF_Description_Start);

        for (Folder folder : folders.getFolder()) {
            String rdf = serializeFolderDescription(folder, true, true);
            contents.append(rdf);
        }

        contents.append(RDF_Description_End);

        return contents.toString();
    }

    /**
     * Keeps the order of the source folders; each one is copied by cloneFolder.
     */
    public static Folders cloneFolders(Folders folders) {
        Folders clone = new Folders();
        for (Folder folder : folders.getFolder()) {
            Folder clonedFolder = cloneFolder(folder);
            clone.getFolder().add(clonedFolder);
        }

        return clone;
    }

    private static String serializeFolderDescription(Folder folder) {
        return serializeFolderDescription(folder, true, false);
    }

    /**
     * Title, description and parent elements are always emitted, even when empty, so the output
     * shape is fixed. A folder with no parent gets an empty parent element.
     */
    private static String serializeFolderDescription(Folder folder, boolean writeAbout, boolean convertRelativeToAbsoluteUrl) {

        // Example: URL "f1", title "T", no description and no parent gives five newline-ended
        // lines: the opening folder tag with rdf:about="f1", a title holding T, an empty
        // description, a parent with rdf:resource="", and the closing tag.
        StringBuffer rdf = new StringBuffer(folderDescriptionRDF_Start_1);
        // When the URL is missing or writeAbout is false, this empty string is both the written
        // rdf:about and the base used for parent resolution.
        String folderAbout = "";
        if (folder.getAbout() != null && writeAbout) {
            folderAbout = folder.getAbout();
        }
        rdf.append(XMLUtil.escapeStringForXML(folderAbout));
        rdf.append(folderDescriptionRDF_End_1).append("\n");

        rdf.append(folderTitleRDF_Start);
        String title = folder.getTitle();
        if (title != null)
            rdf.append(XMLUtil.escapeStringForXML(title));
        rdf.append(folderTitleRDF_End).append("\n");

        rdf.append(folderDescRDF_Start);
        String description = folder.getDescription();
        if (description != null)
            rdf.append(XMLUtil.escapeStringForXML(description));
        rdf.append(folderDescRDF_End).append("\n");

        rdf.append(folderParentRDF_Start);
        String resource = folder.getParent() != null ? folder.getParent().getResource() : null;
        if (resource != null) {
            // Resolution happens before escaping, so escaping is applied to the final URL.
            if (convertRelativeToAbsoluteUrl)
                resource = RelativeUriUtil.resolveRelativeUri(folderAbout, resource);
            rdf.append(XMLUtil.escapeStringForXML(resource));
        }
        rdf.append(folderParentRDF_End).append("\n");


        rdf.append(folderDescriptionRDF_End_2).append("\n");

        return rdf.toString();
    }

    /**
     * Writes every contained resource before every contained folder. Empty lists give an empty
     * containedResources element.
     */
    public static String serializeContainedResources(ContainedResources containedResources) {
        StringBuffer resources = new StringBuffer();
        for (ContainedResource containedResource : containedResources.getContainedResource()) {
            resources.append(FolderUtil.containedResourceRDF_Start);
            resources.append(XMLUtil.escapeStringForXML(containedResource.getResource()));
            resources.append(FolderUtil.containedResourceRDF_End);
        }
        for (ContainedFolder containedFolder : containedResources.getContainedFolder()) {
            resources.append(FolderUtil.containedFolderRDF_Start);
            resources.append(XMLUtil.escapeStringForXML(containedFolder.getResource()));
            resources.append(FolderUtil.containedFolderRDF_End);
        }

        // The child elements are built first and then placed inside the fixed envelope, with
        // rdf:about left empty.
        StringBuffer rdf = new StringBuffer(FolderUtil.containedResourcesRDF_Start);
        rdf.append(resources.toString());
        rdf.append(FolderUtil.containedResourcesRDF_End);
        return rdf.toString();
    }

}
