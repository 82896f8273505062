/*
 * Converts tags and tagged-resource lists to and from RDF/XML. Serializing fills string templates
 * by literal ${...} replacement and nests each tag fragment inside the rdf:RDF wrapper.
 * Deserializing runs a SAX parse with SAXRDFTagResourcesHandler or FolderUtil's resources feed
 * handler and copies the collected values into new model objects. Parse and I/O failures are
 * printed and swallowed, so callers get null or an empty container rather than an exception. The
 * clone methods copy four tag fields into new Tag objects.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.tag;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalvetec.com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import jalvetec.com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import jalvetec.com.ibm.rdm.fronting.server.common.util.XMLUtil;

public class TagUtil {

    public static final String TAG_CONTENT_TYPE = "application/rdf+xml"; //$NON-NLS-1$

    /**
     * Outer document template; ${CONTENTS} receives one or more tag fragments, and the wrapper
     * declares the rdf prefix those fragments use.
     */
    private static String RDF_Description = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">${CONTENTS}</rdf:RDF>"; //$NON-NLS-1$

    /**
     * One tag fragment with ${ABOUT}, ${TITLE}, ${DESCRIPTION} and ${SCOPE} slots; it uses
     * rdf:about without declaring rdf, so it has to be placed inside the rdf:RDF wrapper of
     * RDF_Description.
     */
    private static String tagDescriptionRDF = "<ns:tag xmlns:ns=\"http://com.ibm.rdm/navigation#\" rdf:about=\"${ABOUT}\"><ns:title xmlns:ns=\"http://purl.org/dc/terms/\">${TITLE}</ns:title><ns:description xmlns:ns=\"http://purl.org/dc/terms/\">${DESCRIPTION}</ns:description><ns:scope xmlns:ns=\"http://com.ibm.rdm/navigation#\">${SCOPE}</ns:scope></ns:tag>"; //$NON-NLS-1$

    /**
     * Complete document for a tagged-resources list; ${RESOURCES} takes the concatenated
     * taggedResourceRDF elements.
     */
    private static String taggedResourcesRDF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><ns:taggedResources xmlns:ns=\"http://com.ibm.rdm/navigation#\" rdf:about=\"\">${RESOURCES}</ns:taggedResources></rdf:RDF>"; //$NON-NLS-1$

    private static String taggedResourceRDF = "<ns:taggedResource rdf:resource=\"${RESOURCE}\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>"; //$NON-NLS-1$

    public static String serializeTag( Tag tag ) {
        return serializeTag(tag, true);
    }

    /**
     * With includeAbout false the fragment still has rdf:about, but its value is empty.
     */
    public static String serializeTag( Tag tag, boolean includeAbout ) {
        String rdfDescription = RDF_Description;
        String rdf = serializeTagDescription( tag, includeAbout );
        rdfDescription = rdfDescription.replace( "${CONTENTS}", rdf ); //$NON-NLS-1$
        return rdfDescription;
    }
    
    /**
     * Builds a new Tag and sets its about, title, scope and description from the source; tag must
     * be non-null.
     */
    public static Tag cloneTag(Tag tag) {
        Tag clone = new Tag();
        clone.setAbout( tag.getAbout() );
        clone.setTitle( tag.getTitle() );
        clone.setScope( tag.getScope() );
        clone.setDescription( tag.getDescription() );
        return clone;
    }


    /**
     * Concatenates every tag's fragment, each including its about value, into one wrapper; an
     * empty Tags yields an rdf:RDF element with no children.
     */
    public static String serializeTags( Tags tags ) {
        String rdfDescription = RDF_Description;
        StringBuffer contents = new StringBuffer();
        for ( Tag tag : tags.getTag() ) {
            String rdf = serializeTagDescription( tag );
            contents.append( rdf );
        }
        rdfDescription = rdfDescription.replace( "${CONTENTS}", contents.toString() ); //$NON-NLS-1$
        return rdfDescription;
    }
    
    /**
     * Each tag is cloned through cloneTag in order, so the new list holds distinct Tag objects.
     */
    public static Tags cloneTags(Tags tags) {
        Tags clone = new Tags();
        for ( Tag tag : tags.getTag() ) {
            Tag clonedTag = cloneTag(tag);
            clone.getTag().add( clonedTag );
        }
        return clone;
    }


    public static String serializeTagDescription( Tag tag ) {
        return serializeTagDescription( tag, true );
    }

    /**
     * Fills the slots in order. About is used only when it is set and includeAbout is true,
     * otherwise it is empty; a null title or description becomes empty text; a null scope becomes
     * public. Title and description go through XMLUtil.escapeStringForXML, while about and scope
     * are inserted as they are. Example: a tag with a null scope and includeAbout false gets
     * rdf:about="" and a scope element containing public.
     */
    public static String serializeTagDescription( Tag tag, boolean includeAbout ) {
        String rdf = tagDescriptionRDF;
        String replace = ""; //$NON-NLS-1$
        if ( tag.getAbout() != null && includeAbout )
            replace = tag.getAbout();
        rdf = rdf.replace( "${ABOUT}", replace ); //$NON-NLS-1$
        String title = tag.getTitle();
        if ( title == null )
            title = ""; //$NON-NLS-1$
        rdf = rdf.replace( "${TITLE}", XMLUtil.escapeStringForXML( title ) ); //$NON-NLS-1$
        String description = tag.getDescription();
        if ( description == null )
            description = ""; //$NON-NLS-1$
        rdf = rdf.replace( "${DESCRIPTION}", XMLUtil.escapeStringForXML( description ) ); //$NON-NLS-1$
        Scope scope = tag.getScope();
        if ( scope == null )
            scope = Scope.PUBLIC;
        rdf = rdf.replace( "${SCOPE}", scope.value() ); //$NON-NLS-1$
        return rdf;
    }

    /**
     * Each resource URL fills one taggedResourceRDF element, appended in list order; an empty list
     * gives an empty ns:taggedResources element.
     */
    public static String serializeTaggedResources( TaggedResources taggedResources ) {
        StringBuffer resources = new StringBuffer();
        for ( TaggedResource taggedResource : taggedResources.getTaggedResource() ) {
            // Resource URLs are XML-escaped before substitution.
            resources.append( taggedResourceRDF.replace( "${RESOURCE}", XMLUtil.escapeStringForXML( taggedResource.getResource() ) ) ); //$NON-NLS-1$
        }
        String rdf = taggedResourcesRDF;
        rdf = rdf.replace( "${RESOURCES}", resources.toString() ); //$NON-NLS-1$
        return rdf;
    }

    public static Tag deserializeTag( InputStream inputStream ) {
        return deserializeTag(inputStream, null);
    }

    /**
     * Parses the stream and returns the first tag found, with its about replaced by tagUrl when
     * tagUrl is non-null. Returns null when the document has no tag or parsing fails, and ignores
     * any further tags.
     */
    public static Tag deserializeTag( InputStream inputStream, String tagUrl ) {
        SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
        Tag tag = null;
        try {
            SAXRDFTagResourcesHandler tagResourcesHandler = new SAXRDFTagResourcesHandler();
            saxParser.parse( inputStream, tagResourcesHandler );
            List<Tag> tags = tagResourcesHandler.tags;
            if (!tags.isEmpty()) {
                tag = tags.get(0);
                if (tagUrl != null)
                    tag.setAbout(tagUrl);
            }
        }
        catch ( SAXException e ) {
            e.printStackTrace();
        }
        catch ( IOException e ) {
            e.printStackTrace();
        }
        return tag;
    }

    /**
     * Adds the handler's tags only after parse returns, so a parse or I/O error leaves the
     * returned Tags empty rather than partly filled.
     */
    public static Tags deserializeTags( InputStream inputStream ) {
        SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
        Tags tags = new Tags();
        try {
            SAXRDFTagResourcesHandler tagResourcesHandler = new SAXRDFTagResourcesHandler();
            saxParser.parse( inputStream, tagResourcesHandler );
            tags.getTag().addAll(tagResourcesHandler.getTags());
        }
        catch ( SAXException e ) {
            e.printStackTrace();
        }
        catch ( IOException e ) {
            e.printStackTrace();
        }
        return tags;
    }

    /**
     * Reuses FolderUtil's resources feed handler and wraps each resource string in a
     * TaggedResource, keeping their order; on failure the still-empty container is returned.
     */
    public static TaggedResources deserializeTaggedResources( InputStream inputStream ) {
        SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
        TaggedResources taggedResources = new TaggedResources();
        try {
            FolderUtil.SAXRDFResourcesFeedHandler resourcesFeedHandler = new FolderUtil.SAXRDFResourcesFeedHandler();
            saxParser.parse( inputStream, resourcesFeedHandler );
            for (String resource : resourcesFeedHandler.getResources()) {
                TaggedResource taggedResource = new TaggedResource();
                taggedResource.setResource(resource);
                taggedResources.getTaggedResource().add(taggedResource);
            }
            return taggedResources;
        }
        catch ( SAXException e ) {
            e.printStackTrace();
        }
        catch ( IOException e ) {
            e.printStackTrace();
        }
        return taggedResources;
    }

    /**
     * Stateful SAX handler that turns each tag element into a Tag, tracking which element is open
     * through in* flags and a shared text buffer. A tag nested inside resourcesFeed is treated as
     * a resource reference instead, and its text is added to tagResources. tag, title, description
     * and scope are matched by local name, while resourcesFeed, resource and url are matched by
     * qualified name, so those three must appear unprefixed.
     */
    public static class SAXRDFTagResourcesHandler extends DefaultHandler
    {

        boolean inTag;
        boolean inUrl;
        boolean inTitle;
        boolean inSummary;
        boolean inScope;
        boolean inTagResources;
        boolean inResource;

        String url;
        String name;
        String summary;
        /**
         * Defaults to public, so a tag without a scope element gets Scope.PUBLIC.
         */
        String scope = Scope.PUBLIC.value();
        List<String> tagResources = new ArrayList<String>();

        StringBuffer textBuffer = new StringBuffer();
        private List<Tag> tags = new ArrayList<Tag>();

        public List<Tag> getTags() {
            return this.tags;
        }

        /**
         * Each matched start clears textBuffer, so the text that follows belongs only to that
         * element.
         */
        public void startElement( String uri, String localName, String name, Attributes attributes )
            throws SAXException
        {
            if ( "tag".equals( localName ) ) //$NON-NLS-1$
            {
                inTag = true;
                // A tag outside resourcesFeed starts a new Tag. Its about comes from the rdf:about
                // attribute, read by qualified name, and the other fields are reset so that values
                // from the previous tag do not leak in.
                if ( !inTagResources ) {
                    url = attributes.getValue( "rdf:about" ); //$NON-NLS-1$
                    this.name = null;
                    scope = Scope.PUBLIC.value();
                    tagResources = new ArrayList<String>();
                    summary = null;
                }
                textBuffer = new StringBuffer();
            }
            else if ( "resourcesFeed".equals( name ) ) //$NON-NLS-1$
            {
                inTagResources = true;
                textBuffer = new StringBuffer();
            }
            else if ( "resource".equals( name ) ) //$NON-NLS-1$
            {
                inResource = true;
                textBuffer = new StringBuffer();
            }
            else if ( "title".equals( localName ) ) //$NON-NLS-1$
            {
                inTitle = true;
                textBuffer = new StringBuffer();
            }
            else if ( "description".equals( localName ) ) //$NON-NLS-1$
            {
                inSummary = true;
                textBuffer = new StringBuffer();
            }
            else if ( "scope".equals( localName ) ) //$NON-NLS-1$
            {
                inScope = true;
                textBuffer = new StringBuffer();
            }
            else if ( "url".equals( name ) ) //$NON-NLS-1$
            {
                inUrl = true;
                textBuffer = new StringBuffer();
            }
        }

        public void endElement( String uri, String localName, String name )
        {
            // Outside resourcesFeed the collected url, title, description and scope become a Tag.
            // Example: <ns:tag rdf:about="u"><title>T</title></ns:tag> yields about u, title T, a
            // null description and scope PUBLIC.
            if ( "tag".equals( localName ) ) //$NON-NLS-1$
            {
                inTag = false;
                if ( !inTagResources ) {
                    Tag tag = new Tag();
                    tag.setAbout( url );
                    tag.setTitle( this.name );
                    tag.setDescription( summary );
                    tag.setScope( Scope.fromValue(scope) );
                    tags.add( tag );
                }
                else {
                    // Inside resourcesFeed a tag element contributes its text as one resource
                    // entry instead of a new Tag.
                    tagResources.add( textBuffer.toString() );
                }

            }
            else if ( "resourcesFeed".equals( name ) ) //$NON-NLS-1$
            {
                inTagResources = false;
            }
            else if ( "resource".equals( name ) ) //$NON-NLS-1$
            {
                inResource = false;
                if ( inTagResources ) {
                    tagResources.add( textBuffer.toString() );
                }
            }
            else if ( "title".equals( localName ) ) //$NON-NLS-1$
            {
                inTitle = false;
                this.name = textBuffer.toString();
            }
            else if ( "description".equals( localName ) ) //$NON-NLS-1$
            {
                inSummary = false;
                summary = textBuffer.toString();
            }
            else if ( "scope".equals( localName ) ) //$NON-NLS-1$
            {
                inScope = false;
                scope = textBuffer.toString();
            }
            else if ( "url".equals( name ) ) //$NON-NLS-1$
            {
                inUrl = false;
                // A url element overrides the about value taken earlier from the tag's rdf:about
                // attribute.
                url = textBuffer.toString();
            }
        }

        /**
         * Text is buffered only while one of the recognized elements is open, so whitespace
         * between elements is dropped. Text of resource elements and nested tags counts only
         * inside resourcesFeed.
         */
        public void characters( char[] ch, int start, int length )
            throws SAXException
        {
            if ( inTitle )
                textBuffer.append( ch, start, length );
            if ( inSummary )
                textBuffer.append( ch, start, length );
            if ( inUrl )
                textBuffer.append( ch, start, length );
            if ( inScope )
                textBuffer.append( ch, start, length );
            if ( inResource && inTagResources )
                textBuffer.append( ch, start, length );
            if ( inTag && inTagResources )
                textBuffer.append( ch, start, length );
        }
    }
}
