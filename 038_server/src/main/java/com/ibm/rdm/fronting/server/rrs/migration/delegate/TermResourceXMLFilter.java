package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XMLFilter implementation to process and migrate RRC glossary terms. A term becomes a text
 * artifact of the term object type: its definition is the rich text body, each abbreviation
 * becomes a value of the alternate spelling attribute and its status the value of the term status
 * attribute. Synonyms are recorded as links by the base filter.
 */
class TermResourceXMLFilter extends AbstractMigrationFilter {

	private final StringBuilder stringContent = new StringBuilder();
	private boolean abbreviationLatch = false;
	private boolean statusLatch = false;

	TermResourceXMLFilter(XMLReader parent) {
		super(parent);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// abbreviation and status are consumed into attribute values and not written to the body
		if (RRC20toRRS30MigrationDelegate.TermQName.ABBREVIATION.equals(qName)) {
			abbreviationLatch = true;
			// Clearing here keeps each abbreviation's value to its own text, even when several
			// abbreviations follow one another.
			stringContent.setLength(0);
		} else if (RRC20toRRS30MigrationDelegate.TermQName.STATUS.equals(qName)) {
			statusLatch = true;
			// Cleared for the same reason, so the status never picks up text collected for an
			// earlier abbreviation.
			stringContent.setLength(0);
		} else {
			super.startElement(uri, localName, qName, attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (RRC20toRRS30MigrationDelegate.TermQName.ABBREVIATION.equals(qName)) {
			abbreviationLatch = false;
			String abbreviation = stringContent.toString().trim();
			// Blank values add nothing, and each non-blank abbreviation adds one more alternate
			// spelling value.
			if (abbreviation.length() > 0) {
				getMigrationArtifact().addAttrVal(new Attribute(
						getAttributeDefinitionUrl(RRMType.WellKnownAttributeDefinition.AlternateSpelling), abbreviation));
			}
		} else if (RRC20toRRS30MigrationDelegate.TermQName.STATUS.equals(qName)) {
			statusLatch = false;
			String status = stringContent.toString().trim();
			if (status.length() > 0) {
				// mapped like the attributes of attribute groups; the term status attribute is
				// registered under the empty attribute group
				getMigrationResource().addDescribeEntry(
						DescribeEntry.BINDING_TYPE.LITERAL,
						RRC20toRRS30MigrationDelegate.ATTRIBUTE_VALUE,
						"#" + RRC20toRRS30MigrationCommand.ATTR_TERM_STATUS, //$NON-NLS-1$
						status,
						XSDDatatype.XSDstring.getURI());
			}
		} else {
			super.endElement(uri, localName, qName);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// While either latch is set, the text is collected instead of passed on, so it never
		// reaches the rich text body.
		if (abbreviationLatch || statusLatch) {
			stringContent.append(ch, start, length);
		} else {
			super.characters(ch, start, length);
		}
	}
}
