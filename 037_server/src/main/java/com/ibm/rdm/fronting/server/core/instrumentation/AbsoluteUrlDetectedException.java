package com.ibm.rdm.fronting.server.core.instrumentation;

import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * Used to indicate that an absolute URL was detected in the content by this class. The URL is then available so that this
 * can be validated against the JfsServerURL as part of any determination whether to throw a fatal RRSException or simply
 * issue a warning message.
 */
public class AbsoluteUrlDetectedException extends SAXParseException
{
   /**
    * Fixed value keeps serialized instances compatible while the fields stay the same.
    */
   private static final long serialVersionUID = 6074015956584767784L;
   /**
    * The detected URL, kept so the caller can compare it against the configured server URLs.
    */
   private String url;
   
   public AbsoluteUrlDetectedException(String message, Locator locator, String aUrl)
   {
      super(message, locator);
      url = aUrl;
   }

   /**
    * May be null if the constructor was given null.
    */
   public String getUrl()
   {
      return url;
   }
}
