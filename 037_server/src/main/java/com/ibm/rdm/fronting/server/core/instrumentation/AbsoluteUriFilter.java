package com.ibm.rdm.fronting.server.core.instrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Collects, while XML content is parsed, the absolute URLs that point to one of the given servers
 * (attribute values, and element texts that are such an URL as a whole) as
 * AbsoluteUrlDetectedException, together with the parse errors. Nothing is thrown for a detected
 * URL; the caller decides from getErrors.
 */
public class AbsoluteUriFilter extends XMLFilterImpl
{
   private final List<String> serverUrls;
   private final List<SAXParseException> errors = new ArrayList<SAXParseException>();
   /**
    * Text since the last element boundary; SAX may split one text over several characters calls.
    */
   private final StringBuilder text = new StringBuilder();
   private Locator locator;

   /**
    * @param serverUrls the URLs of the servers whose resources must be referenced relatively
    */
   public AbsoluteUriFilter(List<String> serverUrls)
   {
      // Copied, so later changes to the caller's list do not alter the check.
      this.serverUrls = new ArrayList<String>(serverUrls);
   }

   /**
    * @return the detected URLs and the parse errors, in document order
    */
   public List<SAXParseException> getErrors()
   {
      return Collections.unmodifiableList(errors);
   }

   @Override
   public void setDocumentLocator(Locator locator)
   {
      this.locator = locator;
      super.setDocumentLocator(locator);
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
   {
      // Text before a child element is checked as its own segment, before the attributes of that
      // child.
      checkText();
      for (int i = 0; i < atts.getLength(); i++)
      {
         // Every attribute value is checked as a whole, by its start.
         check(atts.getValue(i), "attribute " + atts.getQName(i) + " of element " + qName); //$NON-NLS-1$ //$NON-NLS-2$
      }
      super.startElement(uri, localName, qName, atts);
   }

   @Override
   public void endElement(String uri, String localName, String qName) throws SAXException
   {
      checkText();
      super.endElement(uri, localName, qName);
   }

   @Override
   public void characters(char[] ch, int start, int length) throws SAXException
   {
      text.append(ch, start, length);
      super.characters(ch, start, length);
   }

   @Override
   public void warning(SAXParseException exception) throws SAXException
   {
      // warnings leave the content usable
   }

   @Override
   public void error(SAXParseException exception) throws SAXException
   {
      errors.add(exception);
   }

   @Override
   public void fatalError(SAXParseException exception) throws SAXException
   {
      // Recorded before rethrowing, so getErrors still lists the error that stopped the parse.
      errors.add(exception);
      throw exception;
   }

   private void checkText()
   {
      check(text.toString().trim(), "element text"); //$NON-NLS-1$
      // Cleared so that each text segment is checked once.
      text.setLength(0);
   }

   private void check(String value, String where)
   {
      if (value == null || value.length() == 0)
      {
         return;
      }
      for (String serverUrl : serverUrls)
      {
         // Stops at the first matching server, so a value is reported once even when several
         // server URLs match it.
         if (value.startsWith(serverUrl))
         {
            String message = String.format("Absolute URL %s found in %s", value, where); //$NON-NLS-1$
            errors.add(new AbsoluteUrlDetectedException(message, locator, value));
            return;
         }
      }
   }
}
