/*
 * Watches a link's serialization while passing every event through unchanged, capturing the
 * RESOURCE attribute of the link type, source and target elements and the text of the label
 * element.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 
 * LinkXMLFilter is a SAX XMLFilter that processes RRC 2.0 XML
 * serializations of links. 
 *
 */

class LinkXMLFilter extends AbstractMigrationFilter {


/**
 * Read by the caller after parsing; each stays null if its element never appears, and a repeated
 * element overwrites the earlier value.
 */
public String linkType = null;
public String linkSource = null;
public String linkTarget = null;
public String linkTitle = null;

private StringBuilder builder = new StringBuilder();
private boolean isLabel = false;

LinkXMLFilter(XMLReader reader) {
	super(reader);
}

@Override
public void startElement(String uri, String localName, String qName,
		Attributes attributes) throws SAXException {
	if (RRC20toRRS30MigrationDelegate.LinkQName.HASLINKTYPE.equals(qName)) {
		linkType =  attributes.getValue(RRC20toRRS30MigrationDelegate.RdfQName.RESOURCE.toString());
	} else if (RRC20toRRS30MigrationDelegate.LinkQName.LINKSOURCE.equals(qName)){
		linkSource =  attributes.getValue(RRC20toRRS30MigrationDelegate.RdfQName.RESOURCE.toString());
	} else if (RRC20toRRS30MigrationDelegate.LinkQName.LINKTARGET.equals(qName)){
		linkTarget =  attributes.getValue(RRC20toRRS30MigrationDelegate.RdfQName.RESOURCE.toString());
	} else if (RRC20toRRS30MigrationDelegate.RdfsQName.LABEL.equals(qName)) {
		isLabel = true;		
	} 
	
	super.startElement(uri, localName, qName, attributes);
}


@Override
public void endElement(String uri, String localName, String qName)
		throws SAXException {
    if (RRC20toRRS30MigrationDelegate.RdfsQName.LABEL.equals(qName)) {
    	// An empty label leaves linkTitle as it was, so a later empty label does not erase an
    	// earlier title.
    	if (builder.length() > 0) {
    		this.linkTitle = builder.toString();
    		builder.setLength(0);
    	}
		isLabel = false;
	} 

    super.endElement(uri, localName, qName);
}

@Override
public void characters(char[] ch, int start, int length) throws SAXException {
	// Label text may arrive in several chunks, so it is appended here and read only at the end
	// tag.
	if (this.isLabel) {
		this.builder.append(ch, start, length);
	}
	super.characters(ch, start, length);
}


}
