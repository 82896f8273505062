/*
 * Static helpers for XML text and DOM trees: escaping and unescaping the five markup characters,
 * serializing a node to a string with a pooled Transformer from TransformerFactoryUtil, and
 * parsing streams or readers into Documents with a builder borrowed from XMLDocumentBuilderUtil.
 * Further helpers find the prefix the document element declares for a namespace and check that a
 * string holds only XML 1.0 characters. Serializing and parsing both return their pooled object in
 * a finally block and wrap checked failures in RuntimeException.
 */
package com.ibm.rdm.fronting.server.common.util;

import com.ibm.rdm.fronting.server.common.CharSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLUtil {
	
	/**
	 * Escape the input string so that it can be legally used as text
	 * in an XML document.
	 * @param inputString The string to escape
	 * @return The XML escaped string, "" if the inputString is null
	 */
	public static String escapeStringForXML(String inputString) {
		if (inputString == null)
			return "";
		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(inputString);
		// For an empty string current() already returns DONE, so the loop is skipped and "" is
		// returned.
		char xmlTextChar = iterator.current();
		while (xmlTextChar != CharacterIterator.DONE) {
			if (xmlTextChar == '<') {
				result.append("&lt;");
			} else if (xmlTextChar == '>') {
				result.append("&gt;");
			} else if (xmlTextChar == '\"') {
				result.append("&quot;");
			} else if (xmlTextChar == '\'') {
				// The apostrophe uses a numeric character reference rather than a named entity;
				// removeXMLEscape decodes this same form.
				result.append("&#039;");
			} else if (xmlTextChar == '&') {
				result.append("&amp;");
			} else {
				result.append(xmlTextChar);
			}
			xmlTextChar = iterator.next();
		}
		return result.toString();
	}

	/**
	 * Reverses escapeStringForXML: turns the five entities it writes back into their characters.
	 * "&amp;" is decoded last, so "&amp;lt;" gives "&lt;" and not "<".
	 * @param content The escaped text
	 * @return The unescaped text, "" if content is null
	 */
	public static String removeXMLEscape(String content) {
		if (content == null)
			return "";
		return content.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#039;", "'").replace("&amp;", "&");
	}
	public static String serialize(Node node)
    {
    	// The one-argument form omits the XML declaration, so the result starts with the node's
    	// own markup.
    	Properties p = new Properties();
    	p.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    	return serialize(node, p);
    }	

	public static String serialize(final Node node, Properties outputProperties)
    {
        Transformer transformer = null;

        try
        {
            transformer = TransformerFactoryUtil.getInstance()
                .checkoutTransformer();
            // These properties apply only to this call; checkinTransformer clears them before the
            // transformer goes back to the pool.
            transformer.setOutputProperties(outputProperties);
            Source source = new DOMSource(node);
            // This writer collects output in memory and writes each non-breaking space (char 160)
            // as the character reference "&#160;". For example, "a", nbsp, "b" becomes "a&#160;b".
            Writer writer = new Writer()
            {
            	StringBuffer buffer = new StringBuffer();

				public void close() throws IOException {
				}

				public void flush() throws IOException {
				}
				
				public String toString() {
					return buffer.toString();
				}

                public void write(char[] characters, int offset, int length)
                    throws IOException
                {
                	char nbsp = (char)160;
                	int last = offset+length;
                	// Text without a non-breaking space is appended in one piece. At the first
                	// one, the text before it is appended and the rest goes through
                	// transformWrite. For chars 'x', nbsp, 'y' at offset 0, length 3, this appends
                	// "x" and then "&#160;y".
                	for (int i=offset;i<last;i++) {
                		if (characters[i] == nbsp) {
                			buffer.append(characters, offset, i-offset);
                			transformWrite(characters,i,last-i);
                			return;
                		}
                	}
                	buffer.append(characters, offset, length);
                }
                
                
                public void transformWrite(char[] characters, int offset, int length)
	             throws IOException
	            {
                	int last = offset+length;
                	for (int i=offset;i<last;i++) {
                		char ch = characters[i];
                		if (ch == (char)160) {
                			buffer.append("&#160;"); //$NON-NLS-1$
                		}
                		else {
                			buffer.append(ch);
                		}
                	}
                }
            };
            Result stream = new StreamResult(writer);
            transformer.transform(source, stream);
            // The anonymous writer's toString returns everything the transform wrote to its
            // buffer.
            return writer.toString();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // Checking in from finally puts the transformer back in the pool whether the transform
            // succeeded or threw.
            if (transformer != null)
                TransformerFactoryUtil.getInstance().checkinTransformer(
                    transformer);
        }        
    }

    public static String getPrefix(Document document, String url)
    {
	if (document == null || url == null)
	    return null;

	// The xml prefix is bound by the Namespaces in XML rules and is never declared, so it is
	// answered without looking at attributes.
	if ("http://www.w3.org/XML/1998/namespace".equals(url)) //$NON-NLS-1$
	    return "xml"; //$NON-NLS-1$

	String prefix;
	String uri;
	Node item;
	// Only declarations on the document element are searched; ones on descendant elements are not
	// seen, and a URI declared nowhere there yields null.
	NamedNodeMap attributes = document.getDocumentElement().getAttributes();
	for (int i = 0; i < attributes.getLength(); i++)
	{
	    item = attributes.item(i);
	    String nodeName = item.getNodeName();
	    if (item == null || !nodeName.startsWith("xmlns")) //$NON-NLS-1$
		continue;

	    int z = nodeName.indexOf(':');
	    prefix = ""; //$NON-NLS-1$
	    // A plain xmlns attribute declares the default namespace and yields the empty prefix;
	    // xmlns:rm yields "rm".
	    if (z >= 0)
		prefix = nodeName.substring(z + 1, nodeName.length());

	    uri = item.getNodeValue();
	    if (url.equals(uri))
		return prefix;
	}

	return null;
    }
    
    public static Document parse(InputStream stream)
    {
    	return parse(stream, null);
    }
    
    public static Document parse(InputStream stream, String charset)
    {
        try
        {
	        // A null charset falls back to the string form of CharSet.Utf8; an unknown charset
	        // name surfaces as UnsupportedEncodingException and is wrapped.
	        InputStreamReader reader = new InputStreamReader(stream, charset == null ? CharSet.Utf8.toString() : charset);
	        return parse(reader);
        } 
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Parse error", e); //$NON-NLS-1$       
        }
    }

 
    public static Document parse(Reader reader)
    {
    	
        DocumentBuilder documentBuilder = null;
        try {
       
            InputSource source = new InputSource(reader);

            // The borrowed builder is handed back in the finally block, and that call also runs
            // with null if the borrow itself threw.
            documentBuilder =  XMLDocumentBuilderUtil.getDocumentBuilder();

            return documentBuilder.parse(source);
        } catch (SAXParseException spe) {
            // Error generated by the parser
            String err = spe.toString() + "\n" //$NON-NLS-1$
                + "  Line number: " + spe.getLineNumber() + "\n" //$NON-NLS-1$  //$NON-NLS-2$
                + "Column number: " + spe.getColumnNumber() + "\n" //$NON-NLS-1$  //$NON-NLS-2$             
                + " Public ID: " + spe.getPublicId() + "\n" //$NON-NLS-1$  //$NON-NLS-2$
                + " System ID: " + spe.getSystemId();             //$NON-NLS-1$
            throw new RuntimeException("Parse error " + err, spe);           //$NON-NLS-1$
 
        } catch (SAXException e) {
            throw new RuntimeException("Parse error", e); //$NON-NLS-1$       
         } catch (IOException e) {
             throw new RuntimeException("parse error", e);         //$NON-NLS-1$
        } finally {
            XMLDocumentBuilderUtil.returnDocumentBuilder(documentBuilder);
        }
    }

	/**
	 * True only if every char is allowed by the XML 1.0 Char production. Surrogate halves
	 * (D800-DFFF) fail, so characters above U+FFFF are rejected. Empty input returns true.
	 */
	public static boolean testBadXmlCharacters(String orig) {

		for (int i = 0; i < orig.length(); i++) {
			char pos = orig.charAt(i);
			// Each UTF-16 unit is tested alone, so "a" followed by char 0x1 returns false at index
			// 1, while tab, newline and carriage return pass.
			if (pos == 0x9 || pos == 0xA || pos == 0xD || (pos >= 0x20 && pos <= 0xD7FF)
					|| (pos >= 0xE000 && pos <= 0xFFFD)) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}
}
