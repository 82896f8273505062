/*
 * Filters the SAX events of a text resource, taking collection membership and snapshot markers out
 * of the stream and recording them instead. Each artifact element's resource attribute is added as
 * a contained artifact of the migration artifact, and that element, its end tag and its text are
 * not forwarded. Each snapshot element adds a migration comment and is dropped as well, while
 * other elements pass to the superclass. The gathered comments are read back through getProperty.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.ibm.rdm.fronting.server.rrs.migration.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * XMLFilter implementation to process and migrate RRC text resources.
 */
class TextResourceXMLFilter extends AbstractMigrationFilter {
	
	private static final String COLLECTION_WITH_SNAPSHOT_COMMENT_TITLE = 
					Messages.TextResourceXMLFilter_0;
	private static final String COLLECTION_WITH_SNAPSHOT_COMMENT_BODY = 
					Messages.TextResourceXMLFilter_1;

 	TextResourceXMLFilter(XMLReader parent) {
		super(parent);
	}

 	/**
 	 * Set on an artifact start tag and cleared on the next artifact end tag; while set, text
 	 * events are swallowed.
 	 */
 	boolean isArtifact = false;
 	/**
 	 * getProperty hands out this list object itself, so comments added after the call are seen by
 	 * whoever fetched it.
 	 */
 	List<BaseResourceXMLFilter.CommentInfo> migrationComments = new ArrayList<BaseResourceXMLFilter.CommentInfo>();
 	
   	@Override
 	public void startElement(String uri, String localName, String qName,
 			Attributes attributes) throws SAXException {
 		
 		if (RRC20toRRS30MigrationDelegate.CollectionQName.ARTIFACT.equals(qName)) {
 			isArtifact = true;
 			String containedResourceUri = 
 				attributes.getValue(RRC20toRRS30MigrationDelegate.RdfQName.RESOURCE.toString());
 			
 			MigrationArtifact artifact = getMigrationArtifact();
 			if (artifact != null) {
 				artifact.addContainedArtifact(containedResourceUri);
 			}
 		} else if (RRC20toRRS30MigrationDelegate.CollectionQName.SNAPSHOT.equals(qName)) {
 			// One comment is added per snapshot element, so two snapshots give two identical
 			// comments; the body is formatted with no arguments.
 			migrationComments.add(BaseResourceXMLFilter.CommentInfo.create(
 					COLLECTION_WITH_SNAPSHOT_COMMENT_TITLE, 
 					NLS.bind(COLLECTION_WITH_SNAPSHOT_COMMENT_BODY, new Object[0])));
 		} else {
 			super.startElement(uri, localName, qName, attributes);
 		}
 	}
 	
 	@Override
    public void endElement(String uri, String localName, String qName)
    		throws SAXException {
    	// The snapshot end tag is dropped too, matching its dropped start tag so the forwarded
    	// stream stays balanced.
    	if (RRC20toRRS30MigrationDelegate.CollectionQName.ARTIFACT.equals(qName)) {
   			isArtifact = false;
   	 	} else if (!RRC20toRRS30MigrationDelegate.CollectionQName.SNAPSHOT.equals(qName)) {
   	 		super.endElement(uri, localName, qName);
   	 	}
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length)
    		throws SAXException {
    	if (!isArtifact) {
    		super.characters(ch, start, length);
    	}
    }

	@Override
	public Object getProperty(String name) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		if ("http://www.ibm.com/xmlns/rdm/migration/properties/migrationComments".equals(name)) {
			return migrationComments;
		}
		return super.getProperty(name);
	}    
    
 }
