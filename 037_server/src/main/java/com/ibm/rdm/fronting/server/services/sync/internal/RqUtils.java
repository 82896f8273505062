/*
 * Static helpers for the sync service: URL encoding and decoding, reading HTTP headers, reading
 * configured server URLs, turning a requirement's rich text XML into a standalone HTML string,
 * date formatting and date differences, and building log lines. getRichTextBody finds the
 * richTextBody element. getChildNodeRichText recurses over its children, rebuilding each node as
 * an element of the source document under a new body element and rewriting heading, link, image
 * and list markup along the way. copyAttributes carries attributes across, applying renames and a
 * resource-link rewrite. The finished body is then imported into a fresh html document and
 * serialized.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.util.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RqUtils {
	
	public final static String XML_NODE_LASTSYNCDATE = "LastSyncDate";

	public static String decodeURL(String url) {
		// decode URL
		String decodedUrl = "";

		// If decoding fails the stack trace is printed and "" is returned, so callers cannot tell
		// a failure apart from an empty input.
		URLCodec decoder = new URLCodec();
		try {
			decodedUrl = decoder.decode(url);
		} catch (DecoderException e1) {
			e1.printStackTrace();
		}
		return decodedUrl;
	}

	public static String encodeURL(String url) {
		// encode URL
		URLCodec codec = new URLCodec();
		String encodedUrl = null;
		try {
			// URLCodec uses form encoding, so a space becomes '+'; removeSpace instead turns a
			// space into "%20". On an EncoderException this method returns null.
			encodedUrl = codec.encode(url);
		} catch (EncoderException e) {
			e.printStackTrace();
		}
		return encodedUrl;
	}

	public static String getHeaderValue(HttpResponse response, String headerName) {
		Header[] headers;
		String value = "";

		// Only a response with exactly one header of this name yields a value; zero or several
		// headers give "".
		headers = response.getHeaders(headerName);
		if (headers.length == 1) {
			value = headers[0].getValue();
		}
		return value;
	}

	public static String getBaseIdentifier(String contentLocation, String uri) {
		String value = "";
		int index = 0;

		// Removes every occurrence of uri, not just a leading one.
		value = contentLocation.replace(uri, "");
		
		index = value.indexOf("?");
		if(index != -1) {
			// The substring ends at index - 1, so the character just before the '?' is dropped
			// along with the query.
			value = value.substring(0, index - 1);
		}
		return value;
	}

	public static boolean isNumeric(String value) {
		try {
			// Accepts only what Integer.parseInt accepts: "12" gives true, while "1.5", "" and
			// values outside the int range give false.
			Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	public static String getFrontsideServerURL() {
		return Config.getInstance().getRDMFrontSideURL();
	}

	public static String getJFSServerURL() {
		return Config.getInstance().getJFSServerURL();
	}

	public static String getJFSProjectAreasURL() {
		// Asks Config for the service registered under this key, instead of building a path from
		// the server URL.
		return Config.getInstance().getJFSServiceFor("jp06:projectAreas");
	}
	
    protected static String getRichTextBody(Document srcDom) {
        String rtfXML = "";

        // The result stays "" when the element is absent, has no children, or starts with an empty
        // paragraph.
        Node parent = RqXMLHandler.getXMLNode("./richTextBody", srcDom.getDocumentElement());
        
        // the rich text body element may be absent
        if(parent != null) {
	        NodeList childNodeList = parent.getChildNodes();
	        if(childNodeList != null && childNodeList.getLength() > 0)
	        {
	        	// if the first element is an empty paragraph, the rich text body is left empty
	        	boolean emptyParagraph = false;
	        	int childNodesLength = childNodeList.getLength();
	        	// Only the first non-text child is examined; the loop breaks there whether or not
	        	// it is an empty "h:p".
	        	for (int i = 0; i < childNodesLength; ++i)
	        	{
	        		Node childNode = childNodeList.item(i);
	        		// need to ignore text nodes, that is, white spaces
	        		if(childNode.getNodeType() != Node.TEXT_NODE){
	        			if(childNode.getNodeName().compareTo("h:p") == 0 && !childNode.hasChildNodes()) {
	        				emptyParagraph = true;
	        			}
	        			break;
	        		}
	        	}

		    	// 1) copy the rich text children into a "body" element of a new html document
	        	Document docXML = null;
	        	try {
	        		// The new elements are built in srcDom and later imported into this document,
	        		// so the source nodes themselves are never moved into it.
	        		docXML = RqXMLHandler.parseXML("<html xmlns=\"http://www.w3.org/TR/REC-html40\"></html>");
	        	}catch (Exception e) {
					e.printStackTrace();
				}
	        	Element bodyElement = null;
	        	if (!emptyParagraph) {
	        		// The body element belongs to srcDom; it is filled recursively, then
	        		// importNode copies it with its whole subtree into docXML.
	        		bodyElement = srcDom.createElement("body");
		            int bodyChildCount = childNodeList.getLength();
		            for (int k = 0; k < bodyChildCount; ++k)
		            {
		                Node childNode = childNodeList.item(k);
		                getChildNodeRichText(srcDom, bodyElement, childNode);
		            }
	        	}
	            
		        if (!emptyParagraph) {
			        // 2) append body element to docXML and return it
			        docXML.getDocumentElement().appendChild(docXML.importNode(bodyElement, true));
			        rtfXML = RqXMLHandler.getDocXMLString(docXML);
		        }
	        }
        }
        return rtfXML;
    }
    
    /**
     * Each source node adds at most one new node under richTextNode and then recurses with that
     * node as the parent. Text nodes add no new parent, and richtext or diagram wrappers pass the
     * current parent down.
     */
    private final static void getChildNodeRichText(Document srcDom, Node richTextNode, Node node)
    {
        Node newRichTextNode = null;

        String nodeName = node.getNodeName();
        String localNodeName = node.getLocalName();
        
        if (node.getNodeType() == Node.TEXT_NODE) 
        {
            // Text is trimmed, and whitespace-only text nodes are dropped, so indentation in the
            // source adds nothing.
            if((node.getTextContent().trim().compareTo("")) != 0)
            {
            	richTextNode.appendChild(srcDom.createTextNode (node.getTextContent().trim()));
            }
        } 
        else if (nodeName.compareTo("h:h1") == 0 || nodeName.compareTo("h:h2") == 0 || nodeName.compareTo("h:h3") == 0 || nodeName.compareTo("h:h4") == 0) 
        {
    		Node parNode;
    		// A heading from h1 to h4 becomes a paragraph holding a bold element, and the
    		// heading's children are placed inside the bold element.
    		parNode = richTextNode.appendChild(srcDom.createElement("h:p"));
    		Node boldNode = parNode.appendChild(srcDom.createElement("h:b"));
    		newRichTextNode = boldNode;
    	} 
        else if (nodeName.compareTo("h:a") == 0) 
        {
    		Element aElement = srcDom.createElement("h:a");
    		// Substitution pairs rename xmlsrc to href, so a link whose target sits in xmlsrc
    		// still gets an href.
    		copyAttributes (node, aElement, null, new String [] { "xmlsrc", "href" });
    		newRichTextNode = richTextNode.appendChild(aElement);
    	} 
        else if (nodeName.compareTo("h:img") == 0) 
        {
    		Element imgElement = srcDom.createElement ("h:img");
    		// Here xmlsrc is renamed to src, for images.
    		copyAttributes (node, imgElement, null, new String [] { "xmlsrc", "src" });
    		newRichTextNode = richTextNode.appendChild(imgElement);
    	} 
        else if (nodeName.compareTo("h:ul") == 0 || nodeName.compareTo("h:ol") == 0) 
        {
            // replace the first "p" child of each list item with a "span"
    		NodeList liNodeList = node.getChildNodes();
            if (liNodeList != null)
            {
            	int liNodeListLength = liNodeList.getLength();
            	for (int i = 0; i < liNodeListLength; ++i)
            	{
                    Node liNode = liNodeList.item (i);
                    if (liNode.getNodeType() != Node.TEXT_NODE)
                    {
                        // Within each list item, the first "p" child is replaced in the source
                        // tree by an "h:span" holding that paragraph's children, and only the
                        // first paragraph is changed. This changes srcDom itself before the list
                        // is copied, so the recursion below copies the spans.
                        if (liNode.getLocalName().compareTo("li") == 0)
                        {
                            NodeList liChildNodeList = liNode.getChildNodes();
                            if (liChildNodeList != null)
                            {
                            	int liChildNodeListLength = liChildNodeList.getLength();
                            	for (int j = 0; j < liChildNodeListLength; ++j)
                            	{
                                    Node liChildNode = liChildNodeList.item(j);
                                    if (liChildNode.getNodeType() != Node.TEXT_NODE)
                                    {
                                        if (liChildNode.getLocalName().compareTo("p") == 0)
                                        {
                                            Element spanElement = srcDom.createElement("h:span");
                                            NodeList liGrandChildNodeList = liChildNode.getChildNodes();
                                            if (liGrandChildNodeList != null)
                                            {
                                                // Children are moved one at a time from the front;
                                                // removing each before appending keeps the paragraph
                                                // shrinking until the loop ends.
                                                while (liChildNode.hasChildNodes())
                                                {
                                                	Node liGrandChildNode = liChildNode.getFirstChild();
                                                	liChildNode.removeChild (liGrandChildNode);
                                                    spanElement.appendChild(liGrandChildNode);
                                                }
                                            }
                                            liNode.insertBefore(spanElement, liChildNode);
                                            liNode.removeChild(liChildNode);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
            	}
            }
            
        	// The list element itself keeps its qualified name and all attributes.
        	Element oulElement = srcDom.createElement(node.getNodeName());
        	copyAttributes (node, oulElement, null, null);
    		newRichTextNode = richTextNode.appendChild(oulElement);
    		
    	} 
        else if ((localNodeName != null) && ((localNodeName.equals("richtext")) || (localNodeName.equals("diagram")))) {
            // skip this one, its children go to the current parent
            newRichTextNode = richTextNode;
        }
        else
        {
        	// New elements are created in srcDom, not in the html document, and later imported
        	// under its body.
        	Element element = srcDom.createElement(node.getNodeName());
        	copyAttributes (node, element, null, null);
        	newRichTextNode = richTextNode.appendChild(element);

        }
        
        // For skipped richtext or diagram nodes newRichTextNode is the current parent, so their
        // children are appended there.
        if (node.hasChildNodes()) {
            NodeList childNodes = node.getChildNodes();
            int childNodesLength = childNodes.getLength();
            for (int i = 0; i < childNodesLength; ++i)
            {
            	Node childNode = childNodes.item(i);
                getChildNodeRichText(srcDom, newRichTextNode, childNode);
            }
        }
    }

    /**
     * suppressNames lists attribute names to leave out. substituteNames holds pairs, old name then
     * new name, and the first matching pair wins. Either array may be null.
     */
    private final static void copyAttributes(Node sourceNode, Element targetElement, String[] suppressNames, String[] substituteNames)
    {
        String oldName;
		String newName = null;
		String value;
        Attr attribute;

        NamedNodeMap attributes = sourceNode.getAttributes();
        if (attributes != null)
        {
            int attributesLength = attributes.getLength();
            skipAttribute:
            for (int i = 0; i < attributesLength; ++i)
            {
                attribute = (Attr)attributes.item(i);
                oldName = attribute.getName();
                newName = oldName;

                // filter out suppression atributes
                if (suppressNames != null)
                {
                    for (int j = 0; j < suppressNames.length; ++j)
                    {
                        if (oldName.compareTo(suppressNames[j]) == 0)
                        {
                            // The labelled continue skips the whole attribute, not just the inner
                            // loop.
                            continue skipAttribute; // do not add
                        }
                    }
                }

                // perform substitutions
                if (substituteNames != null)
                {
                    for (int j = 0; j < substituteNames.length; j += 2)
                    {
                        if (oldName.compareTo(substituteNames[j]) == 0)
                        {
                            newName = substituteNames[j + 1];
                            break; // for
                        }
                    }
                }
                value = attribute.getValue();
                // a src/href of the form "rrc<number>" is turned into a URI
                // under the front side server's /resources path
                if ((newName.compareTo("src") == 0) || (newName.compareTo("href") == 0)) {
                    // The check runs on the renamed attribute, so an xmlsrc value renamed to href
                    // or src is rewritten too. For example "rrc42" becomes the front side URL
                    // followed by "/resources/rrc42". "rrc" alone or "rrcx" fails parseInt and is
                    // kept as-is.
                    if (value.length() >= 3 && value.substring(0, 3).compareTo("rrc") == 0) {
                        try {
                        	Integer.parseInt(value.substring(3));
                        	StringBuffer stringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
                        	stringBuffer.append("/resources/");
                        	stringBuffer.append(value);
                        	value = stringBuffer.toString();
                        } catch( NumberFormatException e) {
                        	// not 'rrc' followed by a number, so keep the value as-is
                        }
                    }
                }
                targetElement.setAttribute (newName, value);
            }
        }
    }

	public static final String getJFSQueryDate(java.util.Date date) {
		SimpleDateFormat jfsDateFormat = new SimpleDateFormat(
				DateFormatUtil.JFS_UTC_FORMAT, Locale.getDefault());
		jfsDateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
		
		// The date goes through toGMTString and back through the Date string constructor, which
		// keeps only whole seconds, and is then formatted in GMT with the JFS UTC pattern.
		return jfsDateFormat.format(new java.util.Date(date.toGMTString()));
	}

	public static long getDateDiffSeconds (java.util.Date dateOld, java.util.Date dateNew)
	{
	    Calendar calOld = Calendar.getInstance();
	    Calendar calNew = Calendar.getInstance();
	    calOld.setTime (dateOld);
	    calNew.setTime (dateNew);
	    // Integer division truncates toward zero: 2500 ms gives 2, and -2500 ms gives -2 when
	    // dateNew is earlier than dateOld.
	    return (calNew.getTimeInMillis() - calOld.getTimeInMillis()) / 1000;
	}

    public static String removeSpace (String string)
	{
	    // Only plain spaces are replaced; every other character, including tabs, is left as it is.
	    return string.replaceAll (" ", "%20"); 
	}

    /**
     * Builds for example "<prefix> ([PUSH] rrc --> rq) - msg" for a push, or "<prefix> ([PULL] rrc
     * <-- rq) - msg" for a pull. The arrow always points from the project being read toward the
     * project being written.
     */
    public static String getLogMessage(String rrcProject, String rqProject, String message, boolean isPush) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(ServerMessages.SynchServer_Message_Prefix);
    	sb.append(" (");
    	if(isPush) {
    		sb.append("[PUSH] ");
    	} else {
    		sb.append("[PULL] ");
    	}
    	sb.append(rrcProject);
    	if(isPush) {
    		sb.append(" --> ");
    	} else {
    		sb.append(" <-- ");
    	}
    	sb.append(rqProject);
    	sb.append(") - ");
    	sb.append(message);
    	return sb.toString();
    }
}
