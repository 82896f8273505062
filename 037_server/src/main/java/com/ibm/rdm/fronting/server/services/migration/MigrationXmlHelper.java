package com.ibm.rdm.fronting.server.services.migration;

import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.discovery.JFSRoleResource;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The MigrationXmlHelper is a helper class for parsing and generating the XML responses
 * contained in Migration services.
 */
public class MigrationXmlHelper {

    /**
     * Parses an atom feed.
     * 
     * @param resourceFeed
     *            a valid feed.
     * @param nextPage
     *            receives the link to the next page of the feed, if any.
     * @return an ArrayList of JRSFeedEntry instances.
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    public static ArrayList<JRSFeedEntry> parseJRSFeed(String resourceFeed, StringBuilder nextPage)
            throws SAXException, IOException, ParserConfigurationException
    {
        JRSFeedParser parser = new JRSFeedParser();
        return parser.parseFeed(resourceFeed, nextPage);
    }
    
    public static ArrayList<JRSTeamArea> parseJRSServiceDocument(String resourceFeed)
            throws SAXException, IOException, ParserConfigurationException
    {
        JRSTeamAreaParser parser = new JRSTeamAreaParser();
        return parser.parseFeed(resourceFeed);
    }
    
    public static JRSTeamArea parseJRSProjectResources(JRSTeamArea tempTeamArea, String feedXML) 
    	throws ParserConfigurationException, SAXException, IOException
    {
    	JRSTeamAreaResourceParser parser = new JRSTeamAreaResourceParser();
        return parser.parseFeed(tempTeamArea, feedXML);
    }
    
    public static Map<String,ArrayList<String>> parseJRSRoleAssignments(String resourceFeed)
	    throws SAXException, IOException, ParserConfigurationException
	{
	    JRSRoleParser parser = new JRSRoleParser();
	    return parser.parseFeed(resourceFeed);
	}
    
    /**
     * This simple method parses out the comment feed document and finds the first entry
     * element it can find, and then extracts and returns the XML contained inside of the
     * <content> element. This method is also only for parsing the Comment feed XMLs.
     * Do not use this method for parsing RR feed XMLs.
     * 
     * @param commentFeedXML comment feed XML to parse
     * @return string with XML
     * @throws ParserConfigurationException 
     * @throws IOException 
     * @throws SAXException 
     */
    public static String parseCommentFeedEntry(String commentFeedXML, StringBuilder nextPage)
    	throws SAXException, IOException, ParserConfigurationException {
    	
    	// Only the first entry is used. An empty feed throws IndexOutOfBoundsException from
    	// get(0), and nextPage is filled by the parser.
    	JRSFeedEntry commentRev = parseJRSFeed(commentFeedXML, nextPage).get(0);
    	return commentRev.getContent();
    }
    
    public static JRSDescription parseJRSDescription(String description)
            throws ParserConfigurationException, SAXException, IOException {
        JRSDescriptionParser parser = new JRSDescriptionParser();
        return parser.parseFeed(description);
    }
    
    /**
     * This method parses out the comment XML document from a feed and generates 
     * a CommentEntry based on it. The Comment entry returned is the first comment
     * that the parser can find within the feed. If there are >1 comment entries in
     * this feed, then all but the first will be ignored.
     * 
     * @param commentFeedXML XML of the comment feed to parse
     * @param resourceMap map of all the resources
     * @return a CommentEntry object
     * @throws ParserConfigurationException 
     * @throws IOException 
     * @throws SAXException 
     */
    public static CommentEntry getCommentFromFeed(String commentFeedXML, Map<String,String> resourceMap)
    	throws SAXException, IOException, ParserConfigurationException {
    	
    	JRSCommentParser parser = new JRSCommentParser();
    	ArrayList<CommentEntry> commentEntries = parser.parseFeed(commentFeedXML, resourceMap);
    	
    	// As above, an empty list of comment entries throws IndexOutOfBoundsException instead of
    	// returning null.
    	return commentEntries.get(0);
    }
    
    /**
     * Parses the Wrapper XML and returns a JRSWrapperResource object.
     * 
     * @param wrapperXML XML of the RRM wrapper
     * @return a JRSWrapperResource object
     */
    public static JRSWrapperResource parseWrapper(String wrapperXML) 
    		throws SAXException, IOException, ParserConfigurationException {
    	JRSWrapperParser parser = new JRSWrapperParser();
    	return parser.parseFeed(wrapperXML);
    }
    
    /**
     * This method generates out the comment XML document from a CommentEntry object.
     * 
     * @param comment comment object
     * @param commentMap comment map
     * @return a comment XML doc string
     * @throws UnsupportedEncodingException 
     */
    @SuppressWarnings("null")
	public static String generateCommentXML(CommentEntry comment, Map<String,String> commentMap)
		throws UnsupportedEncodingException  {
    	
    	String commentXML = null;
    	String resourcesXml = "";
    	String directedToXml = "";
        
        // construct comment xml
        commentXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        		"<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>${COMMENT_TITLE}</title>" +
        		"<category scheme=\"http://com.ibm.rdm/category/comment/\" term=\"comment\" /><content lang=\"english\" type=\"application/xml\">" +
        		"<comment xmlns=\"http://com.ibm.rdm.comments\">${COMMENT_RESOURCE}<locationId>${LOCATION}</locationId>" +
        		"<text>${COMMENT_TEXT}</text>" +
        		"<priority>${COMMENT_PRIORITY}</priority>" +
        		"${COMMENT_DIRECTEDTO}" +
        		"<parentComment>${PARENT_COMMENT}</parentComment>" +
        		"<rootComment>${ROOT_COMMENT}</rootComment>" +
        		"<isResolved>${COMMENT_IS_RESOLVED}</isResolved>" +
        		"<reviewId>${REVIEW_ID}</reviewId>" +
        		"</comment></content></entry>";
        
        // set the title
        commentXML = commentXML.replace("${COMMENT_TITLE}", (comment.getTitle() != null ?
        	escapeStringForXML(comment.getTitle()) : ""));
        
        // set the resources
        if (comment.getContent().getComment().getResourceUri() != null && comment.getContent().getComment().getResourceUri().size() > 0) {
            for (String resource : comment.getContent().getComment().getResourceUri()) {
            	resourcesXml+="<resourceUri>" + escapeStringForXML(resource) + "</resourceUri>";
            }
        }
        // resourcesXml starts as "" and is only appended to, so it is never null here and the
        // first branch always runs.
        if (resourcesXml != null) {
        	commentXML = commentXML.replace("${COMMENT_RESOURCE}", resourcesXml);
        } else {
        	commentXML = commentXML.replace("${COMMENT_RESOURCE}", "");
        }
        
        // set the location id
        commentXML = commentXML.replace("${LOCATION}", escapeStringForXML(comment.getContent().getComment().getLocationId()));
        
        // set the comment text
        commentXML = commentXML.replace("${COMMENT_TEXT}", escapeStringForXML(comment.getContent().getComment().getText()));
        
        // set the priority
        commentXML = commentXML.replace("${COMMENT_PRIORITY}", comment.getContent().getComment().getPriority());
        
        if (comment.getContent().getComment().getDirectedTo() != null && comment.getContent().getComment().getDirectedTo().size() > 0) {
        	Iterator<String> it = comment.getContent().getComment().getDirectedTo().iterator();
        	String directedToId = null;
        	while(it.hasNext()) {
        		directedToId = it.next();
        		if (directedToId != null && directedToId.length() > 0) {
        			directedToXml +="<directedTo>" + escapeStringForXML(directedToId) + "</directedTo>";
        		}
        	}
        }
        // The comparison with the literal pair can never match, because the loop above skips null
        // and empty ids. An empty result therefore takes the first branch and replaces the
        // placeholder with "", the same as the else branch.
        if (directedToXml != null && !directedToXml.equals("<directedTo></directedTo>")) {
        	commentXML = commentXML.replace("${COMMENT_DIRECTEDTO}", directedToXml);
        } else {
        	commentXML = commentXML.replace("${COMMENT_DIRECTEDTO}", "");
        }
        
        // set the parent comment id
        if (comment.getContent().getComment().getParentComment() != null &&
        	commentMap.get(comment.getContent().getComment().getParentComment())!=null) {
    		commentXML = commentXML.replace("${PARENT_COMMENT}", escapeStringForXML(commentMap.get(comment.getContent().getComment().getParentComment())));
    	} else {
    		commentXML = commentXML.replace("${PARENT_COMMENT}", "");
    	}
        
        // set the root comment id
        if (comment.getContent().getComment().getRootComment() != null &&
        	commentMap.get(comment.getContent().getComment().getRootComment())!=null) {
    		commentXML = commentXML.replace("${ROOT_COMMENT}", escapeStringForXML(commentMap.get(comment.getContent().getComment().getRootComment())));
    	} else {
    		commentXML = commentXML.replace("${ROOT_COMMENT}", "");
    	}
        
        // set the isResolved
        if (comment.getContent().getComment().getIsResolved() != null) {
        	// isResolved is inserted as-is and defaults to false when it is absent.
        	commentXML = commentXML.replace("${COMMENT_IS_RESOLVED}", comment.getContent().getComment().getIsResolved());
        } else {
        	commentXML = commentXML.replace("${COMMENT_IS_RESOLVED}", "false");
        }
        	
        // set the reviewId
        if (comment.getContent().getComment().getReviewId() != null) {
    		commentXML = commentXML.replace("${REVIEW_ID}", escapeStringForXML(comment.getContent().getComment().getReviewId()));
    	} else {
    		commentXML = commentXML.replace("${REVIEW_ID}", "");
    	}
        
        return commentXML;
    }
    
    /**
     * Returns the XML for the JRSWrapper.
     * 
     * @param wrapper RRM wrapper object
     * @return XML for the RRM wrapper
     */
    public static String generateWrapperXML(JRSWrapperResource wrapper) {
    	String wrapperXML = "<rdf:RDF xmlns:dc=\"http://purl.org/dc/terms/\" " +
    		"xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rrm=\"http://www.ibm.com/xmlns/rrm/1.0/\"\n" +
    		" xmlns:reference=\"http://galbenia.net/xmlns/alm/rm/Reference/v0.1#\">\n" +
    		"<reference:ReferenceElement rdf:about=\"${REFERENCE}\">\n" +
    		"<dc:identifier>${ID}</dc:identifier>\n" +
    		"${LINKS}\n" +
    		"<dc:title>${TITLE}</dc:title>\n" +
    		"<dc:description>${DESCRIPTION}</dc:description>\n" +
    		"${ATTRIBUTES}" + 
    		"</reference:ReferenceElement>\n" +
    		"<rdf:Description rdf:about=\"\">\n" +
    		"<reference:reference rdf:resource=\"${REFERENCE}\"/>\n" +
    		"</rdf:Description>\n" +
    		"</rdf:RDF>";
    	// The reference, id, title and description are escaped without a null check, so each of
    	// them must be non-null. ${REFERENCE} appears twice in the template, and replace fills
    	// both places.
    	wrapperXML = wrapperXML.replace("${REFERENCE}", escapeStringForXML(wrapper.getReference()));
    	wrapperXML = wrapperXML.replace("${ID}", escapeStringForXML(wrapper.getId()));
    	wrapperXML = wrapperXML.replace("${TITLE}", escapeStringForXML(wrapper.getTitle()));
    	wrapperXML = wrapperXML.replace("${DESCRIPTION}", escapeStringForXML(wrapper.getDescription()));
    	// When getAttributes() is null, the ${ATTRIBUTES} placeholder is replaced with empty
    	// text. The same holds for ${LINKS} when getLinks() is null.
    	if (wrapper.getAttributes() != null) {
    		//value is another map for attrs
    		Map<String,String> tempMap = null;
    		if (wrapper.getAttributes().size() > 0) {
    			StringBuilder attributesXML = new StringBuilder();
    			String attrKey = null;
    			String newAttribute = null;
    			
    			//get group key first
    			for (String groupKey : wrapper.getAttributes().keySet())
    			{
    				//get attrs map first, then iterate through it to add key/value
    				tempMap =  wrapper.getAttributes().get(groupKey);
  
    				//add the <key>rrm1</key> tag first
    				attributesXML.append("<key xmlns=\"http://schema.ibm.com/rdm/2008/Attribute#\">${ATTRGROUP_KEY}</key>\n".
    	    				replace("${ATTRGROUP_KEY}", escapeStringForXML(groupKey)));
    				// A group with a null map still writes its <key> element, with no attribute
    				// elements after it.
    				if (tempMap != null)
    				{
    					//add the <rrm1>value</rrm1> tag next to the <key></key> tag
    					for (String key : tempMap.keySet()) 
    					{
    						attrKey = key;
    						newAttribute = "<${ATTR_KEY} xmlns=\"${ATTRGROUP_KEY}#\">${ATTR_VALUE}</${ATTR_KEY}>\n";
    						// The attribute key becomes an element name and is inserted without
    						// escaping. A key must therefore already be a valid XML name, such as
    						// rrm1, or the generated document is not well-formed.
    						newAttribute = newAttribute.replace("${ATTR_KEY}", attrKey);
    						newAttribute = newAttribute.replace("${ATTR_VALUE}", escapeStringForXML(tempMap.get(attrKey)));
    						newAttribute = newAttribute.replace("${ATTRGROUP_KEY}", escapeStringForXML(groupKey));
    						
    						attributesXML.append(newAttribute);
    					}
    				}
    			}
    			wrapperXML = wrapperXML.replace("${ATTRIBUTES}", attributesXML.toString());
			} else {
				wrapperXML = wrapperXML.replace("${ATTRIBUTES}", "");
			}
    	} else {
    		wrapperXML = wrapperXML.replace("${ATTRIBUTES}", "");
    	}
    	
    	if (wrapper.getLinks() != null) {
    		if (wrapper.getLinks().size() > 0) {
    			StringBuilder linksXML = new StringBuilder();
    			
    			// Links are written in the iteration order of getLinks().
    			for (JRSWrapperResource.LinkEntry link : wrapper.getLinks()) {
    				String newLink = "<rrm:hasLink>\n" +
    					"<rrm:link>\n" +
    					"<rrm:title>${LINK_TITLE}</rrm:title>\n" +
    					"<rrm:href>${LINK_HREF}</rrm:href>\n" +
    					"<rrm:linkTarget rdf:resource=\"${LINK_HREF}\"/>\n" +
    					"</rrm:link>\n" +
    					"</rrm:hasLink>";
    				// A missing title or href gives empty content. The href fills both rrm:href
    				// and the linkTarget resource.
    				if (link.title != null) {
    					newLink = newLink.replace("${LINK_TITLE}", escapeStringForXML(link.title));
    				} else {
    					newLink = newLink.replace("${LINK_TITLE}", "");
    				}
    				if (link.href != null) {
    					newLink = newLink.replace("${LINK_HREF}", escapeStringForXML(link.href));
    				} else {
    					newLink = newLink.replace("${LINK_HREF}", "");
    				}
    				
      				linksXML.append(newLink);
    			}
    			wrapperXML = wrapperXML.replace("${LINKS}", linksXML.toString());
    		} else {
    			wrapperXML = wrapperXML.replace("${LINKS}", "");
    		}
    	} else {
    		wrapperXML = wrapperXML.replace("${LINKS}", "");
    	}
    	
    	return wrapperXML;
    }
    
    public static String generateRoleAssignmentsXML(Map<String,ArrayList<String>> rolesAssignments, List<JFSRoleResource> JFSRoles, String userServiceUrl)
    {
    	Map<String, String> roleMap = new HashMap<String, String>();
    	Iterator<JFSRoleResource> it = JFSRoles.iterator();
    	JFSRoleResource tempRole = null;
    	ArrayList<String> tempRoles = null;
    	String tempUser = null;
    	String tempRoleTitle = null;
    	ArrayList<String> addedList = null;
    	
    	while(it.hasNext())
    	{
    		tempRole = it.next();
    		// If two JFS roles share a label, the later one replaces the earlier one in the map.
    		roleMap.put(tempRole.getLabel(), tempRole.getUrl());
    	}
    	
    	StringBuffer buf = new StringBuffer();
    	
    	buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    	buf.append("<members xmlns=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\">\n");
    	
    	Iterator<String> roleKeysIterator = rolesAssignments.keySet().iterator();
    	while(roleKeysIterator.hasNext())
    	{
    		tempUser = roleKeysIterator.next();
    		tempRoles = rolesAssignments.get(tempUser);
    		
    		addedList = new ArrayList<String>();
    		buf.append("<member>\n");
    		buf.append("<user-url>"+escapeStringForXML(userServiceUrl+ "/" +tempUser)+"</user-url>\n");
    		buf.append("<role-assignments>\n");
    		
    		// Each user's list must be non-null; an empty list produces an empty
    		// <role-assignments> element.
    		Iterator<String> roleIterator = tempRoles.iterator();
    		while(roleIterator.hasNext())
    		{
    			tempRoleTitle = roleIterator.next();

    			// map the old role names onto the jfs roles and add each role only once
    			if(tempRoleTitle.equals("Reader")) {
    				tempRoleTitle = "Commenter";
    			} else if(tempRoleTitle.equals("Project-Writer")) {
    				tempRoleTitle = "Author";
    			} else if(tempRoleTitle.equals("Writer")) {
    				tempRoleTitle = "Author";
    			}
    			if (!addedList.contains(tempRoleTitle)) {
    				buf.append("<role-assignment>\n");
    				// roleMap is keyed by the JFS role label. A title with no matching label
    				// writes the text "null" into role-url, and the URL is inserted without
    				// escaping.
    				buf.append("<role-url>" + roleMap.get(tempRoleTitle) + "</role-url>\n");
    				buf.append("</role-assignment>\n");
    				addedList.add(tempRoleTitle);
    			}
    		}
    		
    		buf.append("</role-assignments>\n");
    		buf.append("</member>\n");   		
    	}
    	
    	buf.append("</members>\n");

    	return buf.toString();
    }
    
    /**
     * Escapes the five XML special characters and copies every other character unchanged. A null
     * input fails in the StringCharacterIterator constructor, so callers check for null before
     * calling when a value may be absent. For example, a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;.
     */
    public static String escapeStringForXML(String inputString) {
        final StringBuilder result = new StringBuilder();
        final StringCharacterIterator iterator = new StringCharacterIterator(inputString);
        char xmlTextChar = iterator.current();
        // An empty string returns DONE straight away, so the result is "". A string that contains
        // the DONE character itself (U+FFFF) is cut short at that point.
        while (xmlTextChar != CharacterIterator.DONE )
        {
          if (xmlTextChar == '<')
          {
            result.append("&lt;");
          }
          else if (xmlTextChar == '>')
          {
            result.append("&gt;");
          }
          else if (xmlTextChar == '\"')
          {
            result.append("&quot;");
          }
          else if (xmlTextChar == '\'')
          {
            result.append("&#039;");
          }
          else if (xmlTextChar == '&')
          {
            result.append("&amp;");
          }
          else
          {
            //the char is not a special one
            //add it to the result as is
            result.append(xmlTextChar);
          }
          xmlTextChar = iterator.next();
        }
        return result.toString();
      }
}
