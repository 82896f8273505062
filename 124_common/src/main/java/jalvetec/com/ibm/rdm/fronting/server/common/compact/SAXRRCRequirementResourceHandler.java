/*
 * SAX callback handler that collects the text of description elements in one fixed namespace.
 * startElement and endElement switch a flag for that element, and characters adds text only while
 * the flag is set. endElement copies the buffer into currentDescription, which stays null if no
 * such element ends.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.compact;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXRRCRequirementResourceHandler extends DefaultHandler
{

    private boolean inDescriptionElement;
    private String currentDescription = null;
    private StringBuilder descriptionBuffer = new StringBuilder();

    public String getCurrentDescription()
    {
        return currentDescription;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
        // Matching uses localName and uri, which a SAX parser fills in only when namespace
        // awareness is on; without it nothing matches.
        if ("description".equals(localName) && "http://galbenia.net/xmlns/alm/rm/Base/v0.1".equals(uri))
        {
            inDescriptionElement = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name)
    {
        if ("description".equals(localName) && "http://galbenia.net/xmlns/alm/rm/Base/v0.1".equals(uri))
        {
            inDescriptionElement = false;
            currentDescription = descriptionBuffer.toString();
        }
    }

    /**
     * The parser may call characters several times for one element's text, so each chunk is
     * appended rather than assigned.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (inDescriptionElement)
        {
            String descriptionText = getString(ch, start, length);
            descriptionBuffer.append(descriptionText);
        }
    }

    /**
     * Copies the given range out, because the parser may reuse ch after the callback returns.
     */
    private String getString(char[] ch, int start, int length)
    {
        char[] text = new char[length];
        System.arraycopy(ch, start, text, 0, length);
        return new String(text);
    }

}
