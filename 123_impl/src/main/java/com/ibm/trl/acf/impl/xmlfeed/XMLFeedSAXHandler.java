package com.ibm.trl.acf.impl.xmlfeed;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.io.IOException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.LexicalHandler;

/**
 * Buffers text between markup events and filters it as one block, instead of filtering each
 * characters() call on its own. Elements under a type="xhtml" element are rebuilt as a markup
 * string and filtered as a single unit.
 */
class XMLFeedSAXHandler extends DefaultHandler2 {

    /**
     * Tag for the trace 
     */
    private static final String CLS = XMLFeedSAXHandler.class.getName();

    /**
     * Logger object that writes a log message.
     */    
    private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");
    
    /**
     * XHTML namespace URI
     */
    private static final String XHTMLURI = "http://www.w3.org/1999/xhtml";
    
    
    /**
     * Default SAXHandler object that does nothing. 
     */
    private static final DefaultHandler2 defaultHandler = new DefaultHandler2();


    /**
     * HTML ActiveContentProcessor used to filter text and XHTML content
     */
    private static final ActiveContentProcessor htmlProcessor;
    static {
      // The processor is looked up once per class load. If the lookup fails, htmlProcessor stays
      // null and the first callACF throws NullPointerException.
      ActiveContentProcessor p = null;
      try {
    	  ActiveContentProcessorFactory factory = ActiveContentProcessorFactoryHome.getActiveContentProcessorFactory();
    	  p = factory.getActiveContentProcessor("text/html");
      } catch (Exception e) {
          // The failure is logged at SEVERE.
          logger.logp(Level.SEVERE, CLS, "<static>", e.getMessage(), e);
      }
      htmlProcessor = p;
    }

    /**
     * Indicates if CDATA is being processed
     */
    private boolean inCDATA = false;

    /**
     * Indicates if an entity is being processed
     */
    private boolean isEntity = false;

    /**
     * Character buffer to get the value a of a new event characters(...)
     */
    private StringBuffer characters = null;

    /**
     * Character buffer storage for characters()
     */
    private StringBuffer sbCharacters = new StringBuffer();

    /**
     * XHTML buffer to get the value a of a new event characters(...)
     */
    private StringBuffer xhtmlContent = null;

    /**
     * XHTML buffer storage for append XHTML data
     */
    private StringBuffer sbXhtmlContent = new StringBuffer();
    
    /**
     * Current prefix for an XHTML cdata xmlns namespace
     */
    private String xhtmlPrefix = null;

    /**
     * Element depth inside the XHTML block being collected
     */
    private int xhtmlDepth = 0;

    /**
     * Indicates if a CDATA section inside the XHTML block is being collected
     */
    private boolean inXhtmlCDATA = false;
    


    /**
     * Content Handler interface will be used for the new file
     */
    private ContentHandler cHandler;

    /**
     * LexicalHandler interface will be used for the new file
     */
    private LexicalHandler lHandler;

    /**
     * Holds the 'filtered' event,  if the content has has been filtered.
     * Also holds the filteredContent of the content that is being filtered.
     */
    private String filteredContent;
    private boolean filtered;
    private boolean validateProcess;
    
    
    /**
     * Default constructor
     * 
     * @param out
     *            a Writer handler used to create the new document
     */
    public XMLFeedSAXHandler(Writer out, boolean validateProcess) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "Constructor", new Object[] { out });
        }

        // Null out selects the no-op handler. Nothing is written, and only the filtering result
        // can be read.
        if (out == null) {
            cHandler = defaultHandler;
            lHandler = defaultHandler;
        } else {
            OutputFormat format = new OutputFormat();
            XMLSerializer serializer = new XMLSerializer(out, format);
            cHandler = serializer;
            lHandler = serializer;
        }
        this.validateProcess = validateProcess;
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "Constructor");
        }
    }

    /**
     * Has this event been filtered
     * @return true: a portion of the content within the object was filtered.
     * 			false:  Otherwise.
     **/
	boolean isFiltered() {
		return(filtered);
	}
	
	/**
	 * Gets the filtered content.
	 * @return	String containing the filtered content if a portion of the content within the object was filtered.
	 * 			OR null.  If nothing was filtered in this content.
	 */
	String getFilteredContent() {
		return(filteredContent);
	}
	
	
    /** {@inheritDoc} */
    public void startDocument() throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "startDocument");
        }

        cHandler.startDocument();
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "startDocument");
        }
    }

    /** {@inheritDoc} */
    public void endDocument() throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "endDocument");
        }
        // Text left in the buffer after the last element is filtered and written before the
        // document closes.
        processCharacters();
        cHandler.endDocument();

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "endDocument");
        }
    }


    /** {@inheritDoc} */
    public void startElement(String uri, String localName, String qName,
            Attributes attrs) throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "startElement", new Object[] { uri, localName,
                    qName, attrs });
        }
        
        // attrs is dereferenced here, so the null check further down never takes effect.
        String type = attrs.getValue("type");
        String namespace = null;
        
        // Starts collecting XHTML. The buffer is reused and cleared, so only one XHTML block can
        // be open at a time. A nested type="xhtml" element clears what was already collected.
        if ((type != null) && (type.equalsIgnoreCase("xhtml"))) {
        	xhtmlContent = sbXhtmlContent;
        	xhtmlContent.setLength(0);
        	xhtmlDepth = 0;
        	namespace = " xmlns:" + xhtmlPrefix + "=\""+ XHTMLURI +"\"";
        }
        
        
        if (xhtmlContent != null) {
        	xhtmlDepth++;
        	// Attribute values are escaped so that the rebuilt markup keeps its structure.
        	xhtmlContent.append("<" + qName + "");
        	if (attrs != null) {
        		for (int i = 0; i < attrs.getLength(); i++) {
        			xhtmlContent.append(" " + attrs.getQName(i) + "=\"" + escapeMarkup(attrs.getValue(i)) + "\"");
        		}
        	}
    		if (namespace != null) {
    			xhtmlContent.append(namespace);
    		}
        	xhtmlContent.append(">");
        } else {
	        // Pending text and any open CDATA section must be closed before the element starts, so
	        // that output order matches input order.
	        processCharacters();
	        processCDATA();
	        cHandler.startElement(uri, localName, qName, attrs);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "startElement");
        }
    }

    /** {@inheritDoc} */
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "endElement", new Object[] { uri,
                    localName, qName });
        }
        
        if (xhtmlContent != null) {
			xhtmlContent.append("</" + qName + ">");
			xhtmlDepth--;
			if (xhtmlDepth == 0) {
				processXHTML();
			}
    	} else {
	    	processCharacters();
	        processCDATA();
	        cHandler.endElement(uri, localName, qName);
    	}
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "endElement");
        }
    }

    /** {@inheritDoc} */
    public void characters(char ch[], int start, int length)
            throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "characters", new Object[] { new String(ch,
                    start, length) });
        }
        
        if (xhtmlContent != null) {
        	// Text inside an entity is skipped because the entity reference was already written as
        	// "&name;".
        	if (isEntity == false) {
        		String text = new String(ch, start, length);
        		xhtmlContent.append(inXhtmlCDATA ? text : escapeMarkup(text));
        	}
        } else {
            // The first chunk after a flush clears the reused buffer. Later chunks append, so text
            // split across several callbacks is filtered as one string.
            if (characters == null) {
	            characters = sbCharacters;
	            sbCharacters.setLength(0);
	        }
	        characters.append(ch,start,length);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "characters");
        }
    }

       /** {@inheritDoc} */
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "startPrefixMapping", new Object[] { prefix, uri });
        }

        processCharacters();
        processCDATA();

        // Remember the prefix bound to the XHTML namespace
        if (uri.equalsIgnoreCase(XHTMLURI)) {
       	xhtmlPrefix = prefix;
        } 

        // Mappings inside the XHTML block stay with the block, which is written as text.
        if (xhtmlContent == null) {
            cHandler.startPrefixMapping(prefix, uri);
        }

        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "startPrefixMapping");
        }
    }



	/** {@inheritDoc} */
    public void endPrefixMapping(String prefix) throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "endPrefixMapping", new Object[] { prefix });
        }

        // The XHTML prefix is forgotten when its mapping goes out of scope. Collected XHTML is
        // filtered and emitted when the type="xhtml" element ends. Throws
        // NullPointerException if prefix is null.
        if (prefix.equalsIgnoreCase(xhtmlPrefix)) {
	        xhtmlPrefix = null;
        }     
        processCharacters();
        processCDATA();

        	if (xhtmlContent == null) {
        		cHandler.endPrefixMapping(prefix);
        	}

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "startPrefixMapping");
        }
    }


    /** {@inheritDoc} */
    public void startCDATA() throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "startCDATA");
        }
        if (xhtmlContent != null) {
        	xhtmlContent.append("<![CDATA[");
        	inXhtmlCDATA = true;
        } else {
	        // Repeated CDATA starts are merged. The section is only closed by processCDATA, when
	        // the next element, comment or prefix event arrives.
	        if (!inCDATA) {
	            processCharacters();
	            inCDATA = true;
	            lHandler.startCDATA();
	        }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "startCDATA");
        }
    }

    /** {@inheritDoc} */
    public void endCDATA() throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "endCDATA");
        }
        // Outside XHTML this does nothing. The open section is closed later by processCDATA.
        if (xhtmlContent != null) {
        	xhtmlContent.append("]]>");
        	inXhtmlCDATA = false;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "endCDATA");
        }
    }

    /** {@inheritDoc} */
    public void startEntity(String name) throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "startEntity", new Object[] { name });
        }
        if (xhtmlContent != null) {
        	xhtmlContent.append("&" + name +";");
        	isEntity = true;
        } else {
	        lHandler.startEntity(name);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "startEntity");
        }
    }

    /** {@inheritDoc} */
    public void endEntity(String name) throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "endEntity", new Object[] { name });
        }
        if (xhtmlContent != null) {
        	isEntity = false;
        } else {
        	lHandler.endEntity(name);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "endEntity");
        }
    }

    /** {@inheritDoc} */
    public void comment(char[] ch, int start, int length) throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "comment", new Object[] { new String(ch,
                    start, length) });
        }
        if (xhtmlContent != null) {
        	xhtmlContent.append("<!--");
        	xhtmlContent.append(ch,start,length);
        	xhtmlContent.append("-->");
        } else {
	        processCharacters();
	        processCDATA();
	        lHandler.comment(ch, start, length);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "comment");
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "ignorableWhitespace", new Object[] { new String(ch,
                    start, length) });
        }

        if (xhtmlContent != null) {
        	if (isEntity == false) {
        		xhtmlContent.append(ch,start,length);
        	}
        } else {
	        // Whitespace joins the same buffer as text, so it is filtered along with the text next
	        // to it.
	        if (characters == null) {
	            characters = sbCharacters;
	            sbCharacters.setLength(0);
	        }
	        characters.append(ch, start, length);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "ignorableWhitespace");
        }
    }


    /**
     * Processes the collected characters. 
     * @throws SAXException 
     */
    private void processCharacters() throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "processCharacters");
        }
        
        if (characters != null) {
        	String text = characters.toString();
			// Any non-blank text (trimmed) is passed to the filter
			String safecontent = text.trim();
			if (!safecontent.equals("")) {
				text = safecontent;
        		safecontent = callACF(text);
			} else {
				safecontent = text;
			}

			characters = null;
			// In validate mode callACF returns null, so non-blank text is dropped from the output.
			if (safecontent != null) {
				cHandler.characters(safecontent.toCharArray(), 0, safecontent.length());
			}
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "processCharacters");
        }
    }


    /**
     * Closes an open CDATA section. 
     * @throws SAXException 
     */
    private void processCDATA() throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "processCharacters");
        }
        if (inCDATA) {
	        inCDATA= false;
	        lHandler.endCDATA();
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "processCharacters");
        }
    }
    
    /**
     * Filters the collected XHTML content and emits it as text.
     * @throws SAXException 
     */
    private void processXHTML() throws SAXException {
    	String xhtml = xhtmlContent.toString();
    	String safecontent = callACF(xhtml);
    	if (safecontent != null) {
    		char[] ca = safecontent.toCharArray();
    		// The filtered XHTML is written as character data, so the serializer escapes
    		// it instead of writing it as elements.
    		cHandler.characters(ca,0,ca.length);
    	}
    	xhtmlContent = null;
    }

    /**
     * Escapes markup characters in a text or attribute value.
     */
    private static String escapeMarkup(String s) {
    	StringBuffer sb = new StringBuffer(s.length());
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch (c) {
    		case '&': sb.append("&amp;"); break;
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		case '"': sb.append("&quot;"); break;
    		default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    /**
     * It calls the ACF to process the current content.
     * 
     * @param text
     * @return 	the processed content, or null when validating.
     * @throws SAXException 
     */
    private String callACF(String text) throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "callACF");
        }
        String safeContent = null;
        
        try {		
			if (validateProcess) {
			    String ret = htmlProcessor.validate(text, "UTF-8");
			    // Only the first result is kept. A later block that is filtered does not replace
			    // it.
			    if (filtered == false) {
					filtered = (ret != null);
					filteredContent = ret;
				}
				
			}
			else {
				safeContent = htmlProcessor.process(text, "UTF-8");
				if (filtered == false) {
					// Any change at all counts as filtered, including changes only in
					// normalization.
					filtered = !text.equals(safeContent);
				}
			}			
		} catch (ActiveContentProcessorException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			throw new SAXException(e);
		}
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "callACF", safeContent);
        }
        return(safeContent);
    }

    
    /** {@inheritDoc} */
    public void startDTD(String name, String publicId, String systemId)
            throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "startDTD", new Object[] { name, publicId,
                    systemId });
        }

        lHandler.startDTD(name, publicId, systemId);
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "startDTD");
        }
    }

    /** {@inheritDoc} */
    public void endDTD() throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "endDTD");
        }
        lHandler.endDTD();

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "endDTD");
        }
    }
 
}
