package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.html.AbstractFilter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * <p>
 * The class is responsible for output processed  sax events to Writer sink.
 * </p>
 */
public class StreamingSerializer implements AbstractFilter{

	private static final String CLS = StreamingSerializer.class.getName();
    private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");

    /**
     * The sink of the result content after the processing
     */
    private final Writer sink;
    
    /**
     * The flag is true if the sink is not null
     */
    private final boolean sinkNotNull;
      
    /**
     * sbFormatTag is the buffer used for formatting start tags in startElement. 
     * It is cleared in every call before the tag is assembled.
     */ 
	private final StringBuffer sbFormatTag = new StringBuffer();

    /**
     * Constructor for sax pipe processor.
     */
    public StreamingSerializer(Writer sink){
    	this.sink = sink;
    	// A null sink is allowed: every event is then consumed and logged but nothing is written.
    	this.sinkNotNull = this.sink != null;    
    }

	/* (non-Javadoc)
	 * @see com.ibm.trl.acf.api.html.AbstractFilter#needsToBeFiltered()
	 */
	public boolean needsToBeFiltered() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.trl.acf.api.html.AbstractFilter#changeRuleFormat(java.util.List)
	 */
	public RuleSet changeRuleFormat(List rulesInMap) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.trl.acf.api.html.AbstractFilter#getUpdatedContent()
	 */
	public final String getUpdatedContent(){
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.trl.acf.api.html.AbstractFilter#doXhtmlProcessing()
	 */
	public final void doXhtmlProcessing(){
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public final void characters(char[] ch, int start, int length) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "characters", new Object[] {new String(ch,start,length)});
		}
		if(sinkNotNull){
			try{
				sink.write(ch, start, length);
			} catch (IOException e) {
				// Writer failures are wrapped so they pass through the SAX ContentHandler
				// signatures, which only allow SAXException.
				throw new SAXException(e);
			}
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "characters");	
		}		
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public final void endDocument() throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "endDocument");
		}
		if(sinkNotNull){
			try{
				// Only the document end flushes; closing the writer is left to whoever supplied
				// it.
				sink.flush();
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "endDocument");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "endElement", new Object[] {uri,localName,qName});
		}
		if(sinkNotNull){
			try{
				sink.write("</");
				// The qName is written as given, so end tags keep any namespace prefix, while
				// start tags are built from local names.
				sink.write(qName);
				sink.write(">");
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "endElement");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public final void startElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "startElement", new Object[] {uri,localName,qName,attrs});
		}
		if(sinkNotNull){
			try{
				// The shared buffer makes this instance unsafe for concurrent events; each
				// startElement reuses and clears it.
				sink.write(formatStartTag(qName,attrs,sbFormatTag));
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "startElement");	
		}		
	}

	/**
	 * Formats the element name and attributes into a start tag string.
	 * The name and attributes are continuously appended into the StringBuffer object, to reduce the 
	 * usage of temparory objects.
	 * @param name the element name
	 * @param attrs the attributes of the element, written in "name="value"" format
	 * @param buf the buffer to assemble the tag in; it is cleared first
	 */
    public static final String formatStartTag(String name, Attributes attrs, StringBuffer buf){
        if(logger.isLoggable(Level.FINER)){
            logger.entering(CLS, "formatStartTag", new Object[] {name, attrs});
        }
        buf.setLength(0);
        buf.append("<");
        buf.append(name);
        if(attrs!=null){
	        for(int i = 0; i < attrs.getLength(); i++){
	            buf.append(" ");
	            // Attribute names use the local name, so a namespace prefix on an attribute is
	            // dropped from the output.
	            buf.append(attrs.getLocalName(i));
	            buf.append("=\"");
	            String value = attrs.getValue(i);
	            // Only the double quote is replaced; ampersands and angle brackets in the value
	            // are written unchanged. A null value throws a NullPointerException.
	            appendAttributeValue(value, buf);
	            buf.append("\"");
	        }
        }
        buf.append(">");
        String ret = buf.toString();
        if(logger.isLoggable(Level.FINER)){
            logger.exiting(CLS, "formatStartTag", ret);
        }
        return ret;
    }

    /**
     * Appends an attribute value to the buffer, writing double quotes as character references
     * so that the value stays inside its quoted attribute.
     */
    private static void appendAttributeValue(String value, StringBuffer buf){
        // "a\"b" is written as a&quot;b, which keeps the value inside the surrounding double
        // quotes.
        for(int j = 0; j < value.length(); j++){
            char c = value.charAt(j);
            if(c == '"'){
                buf.append("&quot;");
            }else{
                buf.append(c);
            }
        }
    }
    
	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
	 */
	public final void comment(char[] ch, int start, int length) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "comment", new Object[] {new String(ch,start,length)});
		}
		if(sinkNotNull){
			try{
				sink.write("<!--");
				// The comment text is written unchanged, so text containing "--" passes straight
				// into the output.
				sink.write(ch, start, length);
				sink.write("-->");
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "comment");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#endCDATA()
	 */
	public final void endCDATA() throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "endCDATA");
		}
		if(sinkNotNull){
			try{
				sink.write("]]>");
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "endCDATA");	
		}		
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#endDTD()
	 */
	public final void endDTD() throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "endDTD");
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "endDTD");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
	 */
	public final void endEntity(String name) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "endEntity");
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "endEntity");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#startCDATA()
	 */
	public final void startCDATA() throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "startCDATA");
		}
		if(sinkNotNull){
			try{
				sink.write("<![CDATA[");
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "startCDATA");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void startDTD(String name, String publicId, String systemId)	throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "startDTD", new Object[] {name, publicId, systemId});
		}
		if(sinkNotNull){
			try{
				// The doctype is preceded by a newline. With no public id the SYSTEM keyword is
				// written and the system id, if any, follows in quotes; with neither id only "
				// SYSTEM" appears after the name.
				sink.write("\n<!DOCTYPE ");
				sink.write(name);
				if(publicId!=null){
					sink.write(" PUBLIC \"");
					sink.write(publicId);
					sink.write("\"");
				}else{
					sink.write(" SYSTEM");
				}
				if(systemId!=null){
					sink.write(" \"");
					sink.write(systemId);
					sink.write("\"");
				}
				sink.write(">");
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "startDTD");	
		}	
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
	 */
	public final void startEntity(String name) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "startEntity", new Object[] {name});
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "startEntity");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public final void endPrefixMapping(String prefix) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "endPrefixMapping", new Object[] {prefix});
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "endPrefixMapping");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public final void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "ignorableWhitespace", new Object[] {new String(ch,start,length)});
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "ignorableWhitespace");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public final void processingInstruction(String target, String data) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "processingInstruction", new Object[] {target,data});
		}
		if(sinkNotNull){
			try{
				sink.write("<?");
				sink.write(target);
				sink.write(" ");
				// A null data value throws a NullPointerException here, which is not wrapped as a
				// SAXException.
				sink.write(data);
				sink.write("?>");
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "processingInstruction");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public final void setDocumentLocator(Locator locator) {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "setDocumentLocator", new Object[] {locator});
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "setDocumentLocator");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public final void skippedEntity(String name) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "skippedEntity", new Object[] {name});
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "skippedEntity");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public final void startDocument() throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "startDocument");
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "startDocument");	
		}		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public final void startPrefixMapping(String prefix, String uri) throws SAXException {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(CLS, "startPrefixMapping", new Object[] {prefix, uri});
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(CLS, "startPrefixMapping");	
		}		
	}
	    		
}
