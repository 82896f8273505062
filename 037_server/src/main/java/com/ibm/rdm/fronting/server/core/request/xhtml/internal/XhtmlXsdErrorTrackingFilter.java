/*
 * Forwards SAX events while collecting XHTML errors that schema validation does not report. After
 * an rdf:value element written with a literal "rdf:parseType" qualified name set to "Literal", the
 * next element to start must be a div in the XHTML namespace; otherwise an error is recorded. Any
 * a element whose href begins with "javascript:", ignoring case and surrounding whitespace, is
 * also recorded. Parser errors that reach error are recorded, except those whose message contains
 * the code cvc-elt.1, and each one is still passed on to the parent handler.
 */
package com.ibm.rdm.fronting.server.core.request.xhtml.internal;

import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.core.request.xhtml.XhtmlCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An XMLFilter that tracks errors the xsd validator can't find.
 */
public class XhtmlXsdErrorTrackingFilter extends XMLFilterImpl {
	private static final String XHTML_DIV_ELEMENT = "div";
	private static final String RDF_PARSE_TYPE_ATTR = "rdf:parseType";
	private static final String RDF_LITERAL_ATTR_VALUE = "Literal";
	private static final String JAVASCRIPT_ATTR_VAL = "JAVASCRIPT:";
	private static final String CVC_ENT_1_DECLARATION_ABSENT = "cvc-elt.1";
	
  private List<XhtmlXsdValidationError> errors = new ArrayList<XhtmlXsdValidationError>();
  /**
   * Set on the start of a literal rdf:value and cleared by the next start of any element, so only
   * the first element inside it is checked.
   */
  private boolean hasJustEnteredRdfLiteralValueEntry;

  /**
   * @return List<XhtmlXsdValidationError> The list of validation error objects
   */
  public List<XhtmlXsdValidationError> getErrors () {
    if (errors == null) {
      errors = new ArrayList<XhtmlXsdValidationError>();
    }
    return errors;
  }
  
  /**
   * XMLFilterImpl start element method
   */
  @Override
  public void startElement (String uri, String localName, String name, Attributes attributes) throws SAXException {
    // The event is forwarded before any check, so downstream handlers receive every element, even
    // one that records an error.
    super.startElement(uri, localName, name, attributes);
    if (inRdfLiteralValueElement(uri, localName, attributes)) {
      hasJustEnteredRdfLiteralValueEntry = true;
    }
    else if (hasJustEnteredRdfLiteralValueEntry) { // this is the next element after a rdf:value parseType="Literal" element
      boolean isValidRootXhtmlElement = true;
      // This reduces to: the element is not a div, or it is a div outside the XHTML namespace.
      if (!XHTML_DIV_ELEMENT.equals(localName) || (XHTML_DIV_ELEMENT.equals(localName) && !uri.equals(XmlNamespaces.XHTML.getURL()))) {
        isValidRootXhtmlElement = false;
      }    
      
      if (!isValidRootXhtmlElement) {
        // add validation error for the xhtml literal fragment
        String msg = "XHTML literal fragment must have a <div> root element and an attribute of xmlns=\"http://www.w3.org/1999/xhtml\".";
        getErrors().add(new XhtmlXsdValidationError(msg));
      }
      hasJustEnteredRdfLiteralValueEntry = false;      
    }
    else {
      hasJustEnteredRdfLiteralValueEntry = false;
    }
    
	
	// Process link elements
	processLinkElement(localName, attributes, XhtmlCodec.Element.A.getValue(), XhtmlCodec.Attribute.HREF.getValue());
  }

	/**
	 * Report links with a javascript: value
	 * @param localName
	 * @param attributes
	 * @param element
	 * @param attribute
	 */	
	protected void processLinkElement(String localName, Attributes attributes, String element, String attribute) {
		if (localName.equalsIgnoreCase(element)) {
			for (int i = 0; i < attributes.getLength(); i++) {
				String attrName = attributes.getLocalName(i);
				if (attrName.equalsIgnoreCase(attribute)) {
					String attrValue = attributes.getValue(i);
					// Locale.ROOT keeps upper-casing independent of the default locale, so
					// "javascript:" always matches the upper-case prefix.
					if (attrValue.trim().toUpperCase(Locale.ROOT).startsWith(JAVASCRIPT_ATTR_VAL)) {
						// add validation error for the javascript link
						String msg = NLS.bind(ServerMessages.Invalid_Href_Value_Javascript,attrValue);
				        getErrors().add(new XhtmlXsdValidationError(msg));
					}
				}
			}
		}
	}

  /**
   * The attribute is matched by qualified name, so only the literal prefix "rdf" is recognised;
   * another prefix bound to the RDF namespace is not.
   */
  private boolean inRdfLiteralValueElement (String uri, String localName, Attributes attributes) {
    boolean isInLiteralRdfValue = false;
    
    boolean isInRdfValue = RDF.getURI().equals(uri) && RDF.value.getLocalName().equals(localName);
    if (isInRdfValue) {
      for (int i = 0; i < attributes.getLength(); i++) {
        // check for parseType="Literal"
        String attrName = attributes.getQName(i);
        String attrVal = attributes.getValue(i);
        if (RDF_PARSE_TYPE_ATTR.equals(attrName) && RDF_LITERAL_ATTR_VALUE.equals(attrVal)) {
          isInLiteralRdfValue = true;
          break;
        }
      }
    }
    
    return isInLiteralRdfValue;
  }
  
  @Override
  public void error(SAXParseException e) throws SAXException {
    if (errors == null) {
      errors = new ArrayList<XhtmlXsdValidationError>();
    }
    // Errors with cvc-elt.1 in their message are left out of the list but are still forwarded
    // below.
    if (!e.getMessage().contains(CVC_ENT_1_DECLARATION_ABSENT)) {
      errors.add(new XhtmlXsdValidationError(e));
    }
    // pass on to the parent error handler
    super.error(e);
  }
}
