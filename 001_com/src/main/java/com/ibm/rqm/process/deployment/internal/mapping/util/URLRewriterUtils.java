package com.ibm.rqm.process.deployment.internal.mapping.util;

import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.XMLCleaner;
import com.ibm.rqm.common.service.util.XMLNamespaceContext;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.process.deployment.internal.Constants;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Utility class for rewriting URLs.
 */
public class URLRewriterUtils implements IURLRewriterConstants {

    private static TransformerFactory transformerFactory = null;
    private static XPath xPath = null;
    private static StringBuffer navigableLinksXpathExpression = null;
    private static StringBuffer hiddenLinksXpathExpression = null;

	/**
	 * Ensures that all static members are properly initialized.
	 */
    static {
    	
        // Shared factory; a new Transformer is still made per call, because Transformer instances
        // are not meant to be shared across threads.
        transformerFactory = TransformerFactory.newInstance();
        
        XMLNamespaceContext xmlNamespaceContext = new XMLNamespaceContext();
        xmlNamespaceContext.addPrefix(Constants.NAMESPACE_PREFIX_XHTML, Constants.NAMESPACE_URI_XHTML);
        
        xPath = XPathFactory.newInstance().newXPath();
        xPath.setNamespaceContext(xmlNamespaceContext);

        navigableLinksXpathExpression = new StringBuffer();
        // Each node path is added both with the xhtml prefix and unprefixed, so links are found
        // whether or not the parsed document places elements in the XHTML namespace.
        createXpathExpression(NAVIGABLE_LINKS_XPATH_NODE_PATHS, navigableLinksXpathExpression);
        
        hiddenLinksXpathExpression = new StringBuffer();
        createXpathExpression(HIDDEN_LINKS_XPATH_NODE_PATHS, hiddenLinksXpathExpression);
    }
    
    public static URI rewriteURI(IJPIMappingService mappingService, String scheme, String host, int port, boolean isJpiToUrl)
            throws TeamRepositoryException {
    	// Returns null rather than building a URI when scheme or host is missing.
    	if ((scheme != null) && (host != null)) {
    		URI uri = null;
    		try {
				uri = new URI(scheme, null, host, port, null, null, null);
			} catch (URISyntaxException u) {
				throw new TeamRepositoryException(u);
			}
            return rewriteURI(mappingService, uri, isJpiToUrl);
        }
        return null;
    }
    /**
     * @return the uri passed in if unmapped, otherwise a mapped uri
     */
    public static URI rewriteURI(IJPIMappingService mappingService, URI uri, boolean isJpiToUrl)
            throws TeamRepositoryException {
    	if(mappingService == null || uri == null) {
    		return uri;
    	}
        // Only text matching ABSOLUTE_URI_PATTERN in full is looked up; anything else comes back
        // unchanged.
        if (mappingService.hasMappings() && isValidAbsoluteUri(uri)) {
            String remappedUri = null;
            if (isJpiToUrl) {
                remappedUri = mappingService.jpiToUrl(uri.toString());
            } else {
                remappedUri = mappingService.urlToJpi(uri.toString());
            }
            // A null from the mapping service means no mapping applies, so the original URI is
            // kept.
            if (remappedUri != null) {
                return URI.create(remappedUri);
            }
        }
        return uri;
    }

    /**
     * Rewrites all of the public URLs.
     * 
     * @param characterEncoding The character encoding for the XHTML input stream.
     * This will be used to parse the input stream and possibly tidy the XHTML.
     * This will also be used in the serialization of the document which is output.
     * @return the xhtml passed in if unmapped, otherwise a mapped xhtml
     */
    public static String rewriteXhtml(IJPIMappingService mappingService, String publicRepositoryUrl,
            String xhtml, String characterEncoding, boolean rewriteHiddenLinks, boolean isJpiToUrl)
            throws TeamRepositoryException {
        // Empty or null input and a missing mapping service are returned as is without parsing.
        if (mappingService == null || xhtml == null || xhtml.length() <= 0) {
            return xhtml;
        }
        if (mappingService.hasMappings()) {
            try {
                DocumentBuilder documentBuilder = XMLParsers.createDocumentBuilder();
                // suppress all error and warning messages
                documentBuilder.setErrorHandler(new ErrorHandler() {
                    public void error(SAXParseException saxParseException) throws SAXException {
                        //Ignore
                    }

                    public void fatalError(SAXParseException saxParseException) throws SAXException {
                        //Ignore
                    }

                    public void warning(SAXParseException saxParseException) throws SAXException {
                        //Ignore
                    }
                });
                
                /*
                 * First, try strictly parsing the RichText...
                 */
                Document contentDocument = null;
                try {
                	contentDocument = documentBuilder.parse(new InputSource(new StringReader(xhtml)));
                } catch (SAXException e) {
                	/*
                	 * Strict parsing failed, so attempt to "Tidy" the document and parse it again.
                	 */
                    String tidyContentString = XMLCleaner.tidyXHTML(xhtml, characterEncoding);
                    // now...  one more time...
                    try {
                    	contentDocument = documentBuilder.parse(new InputSource(new StringReader(tidyContentString)));
                    } catch (SAXException e1) {
                    	// After the second failure contentDocument stays null and the input text
                    	// is returned unchanged.
                    	LogUtils.info(Constants.PLUGIN_ID, "URL_REWRITING_XHTML_PARSING_INFO");
                    }
                }
                
                /*
                 * It is possible that the above attempts to parse the RichText has failed even after
                 * attemping to "Tidy" it, so in this case
                 * do not bother doing anything here
                 */
                if(contentDocument != null) {
                	
	                // Checked only once a document has parsed, so unparseable input is returned
	                // without needing a repository URL.
	                if (publicRepositoryUrl == null || publicRepositoryUrl.length() == 0) {
	                    throw new IllegalArgumentException("Public repository URL cannot be null.");
	                }
	                
	                String xpathExpression = navigableLinksXpathExpression.toString();
	                if (rewriteHiddenLinks) {
	                    // Both expressions are unions, so joining them with "|" gives one union
	                    // covering all link nodes.
	                    xpathExpression += "|" + hiddenLinksXpathExpression.toString();
	                }
	                
	            	NodeList navigableLinks = null;
	            	synchronized (xPath) {
	            		navigableLinks = (NodeList) xPath.evaluate(xpathExpression, contentDocument, XPathConstants.NODESET);
	            	}
	                Node navigableLink = null;
	            	
	                for (int counter = 0; counter < navigableLinks.getLength(); counter++) {
	                    navigableLink = navigableLinks.item(counter);
	                    String navigableLinkValue = navigableLink.getNodeValue();
	                    if (navigableLinkValue != null && navigableLinkValue.length() > 0) {
	                        
	                    	if(navigableLinkValue.contains("/service/com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService")) {
	                    		
	                    		/*
	                    		 * Attachment links cannot be resolved from a relative path
	                    		 * in the xhtml, so the repository URL is prepended to the node value.
	                    		 */
	                        	try {
		                        	// Relative attachment links are made absolute first; when
		                        	// going from JPI to URL the absolute link is final and skips
		                        	// mapping.
		                        	if( !URI.create(navigableLinkValue).isAbsolute() ) {
		                    			navigableLinkValue = URLUtil.getAbsoluteURL(publicRepositoryUrl, navigableLinkValue);
		                    			if(isValidAbsoluteUri(navigableLinkValue)) {
		    	                            navigableLink.setNodeValue(navigableLinkValue);
		    	                            if(isJpiToUrl) {
		    	                            	continue;
		    	                            }
		                    			}
		                        	}
	                        	} catch (Exception e){
	                        		/*
	                        		 * The navigableLinkValue cannot be treated as a URI.
	                        		 * Continue parsing by matching it to the ABSOLUTE_URI_PATTERN.
	                        		 */
	                        	}
	                        }
	                        
	                        Matcher absoluteUriMatcher = ABSOLUTE_URI_PATTERN.matcher(navigableLinkValue);
	                        if (absoluteUriMatcher.find()) {
	                            String absoluteUri = absoluteUriMatcher.group(0);
	                            // In JPI-to-URL mode links already under the public repository URL
	                            // (compared case-insensitively) are left alone.
	                            if (absoluteUri != null && absoluteUri.length() > 0
	                                    && !(isJpiToUrl &&
	                                    		absoluteUri.toLowerCase().startsWith(publicRepositoryUrl.toLowerCase()))) {
	                                URI uri = new URI(absoluteUri);
	                                URI remappedUri = rewriteURI(mappingService, uri, isJpiToUrl);
	                                if (!uri.equals(remappedUri)) {
	                                    // Only the matched absolute prefix is replaced; any
	                                    // trailing text after the match, such as a path remainder,
	                                    // is kept.
	                                    navigableLink.setNodeValue(remappedUri.toString()
	                                            + navigableLinkValue.substring(absoluteUriMatcher.end()));
	                                }
	                            }
	                        }
	                    }
	                }
	                // serialize content document to text
	                StringWriter outputString = new StringWriter();
	                Transformer transformer = transformerFactory.newTransformer();
	                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, Constants.YES);
	                transformer.setOutputProperty(OutputKeys.METHOD, Constants.XML);
	                // Without an encoding the transformer's default is used for output.
	                if (characterEncoding != null && characterEncoding.length() > 0) {
	                    transformer.setOutputProperty(OutputKeys.ENCODING, characterEncoding);
	                }
	                transformer.transform(new DOMSource(contentDocument), new StreamResult(outputString));
	                return outputString.toString();
                } else {
                	/*
                	 * No need to process the RichText
                	 */
                	return xhtml;
                }
                
            } catch (Exception e) {
                // Any parse, XPath or transform failure, including the missing repository URL,
                // surfaces as TeamRepositoryException.
                throw new TeamRepositoryException(e);
            }
        }
        return xhtml;
    }

    /**
     * @return the text passed in if unmapped, otherwise a mapped text
     */
    public static String rewriteText(IJPIMappingService mappingService, String text,
    		boolean isJpiToUrl) throws TeamRepositoryException {
        if (mappingService != null && text != null && text.length() > 0
                && mappingService.hasMappings()) {
            try {
                int lastEndIndex = 0;
                StringBuilder remappedText = new StringBuilder();
                Matcher absoluteUriMatcher = ABSOLUTE_URI_PATTERN.matcher(text);
                // Rebuilds the text piece by piece: the gap before each match is copied, then the
                // match or its mapped form.
                while (absoluteUriMatcher.find()) {
                    remappedText.append(text.substring(lastEndIndex, absoluteUriMatcher.start()));
                    String absoluteUri = absoluteUriMatcher.group(0);
                    if (absoluteUri != null && absoluteUri.length() > 0) {
                        URI uri = new URI(absoluteUri);
                        URI remappedUri = rewriteURI(mappingService, uri, isJpiToUrl);
                        if (!uri.equals(remappedUri)) {
                            remappedText.append(remappedUri.toString());
                        } else {
                            remappedText.append(absoluteUri);
                        }
                    }
                    lastEndIndex = absoluteUriMatcher.end();
                }
                // Appends whatever follows the last match, or the whole text when nothing matched.
                remappedText.append(text.substring(lastEndIndex));
                return remappedText.toString();
            } catch (Exception e) {
                throw new TeamRepositoryException(e);
            }
        }
        return text;
    }

    /**
     * Note: mappingService always represents the mappings associated with the current request, but stateId 
     * represents a Versioned Artifact at the CCM at some point in the past, so mapping etags may not represent
     * mappings that were set at the time of versioning.
     * 
     * @return compoundETag
     */
    public static String getCompoundETag(IJPIMappingService mappingService, String stateId) throws TeamRepositoryException {
        if (stateId == null || stateId.length() <= 0) {
            return stateId;
        }
        if (mappingService != null) {
            String mappingsETag = resolveMappingsETag(mappingService);
            if (mappingsETag != null && mappingsETag.length() > 0) {
                // Format is quote, length of the mappings etag, underscore, mappings etag, state
                // id, quote; etag "abc" with state "s1" gives "3_abcs1" in quotes. The length lets
                // the two parts be split apart again.
                return "\"" + mappingsETag.length() + "_" + mappingsETag + stateId + "\"";
            }
        }
        // With no mappings etag the state id is simply quoted.
        return "\"" + stateId + "\"";
    }
    
    /**
     * Note: mappingService always represents the mappings associated with the current request, but stateId 
     * may represent a Versioned Artifact at the CCM at some point in the past, so mapping etags may not represent
     * mappings that were set at the time of versioning.
     */
    public static boolean isMappingsETagMatch(IJPIMappingService mappingService, String compoundETag) throws TeamRepositoryException {
        String mappingsETag = null;
		if (mappingService != null) {
			mappingsETag = resolveMappingsETag(mappingService);
        } 
        /*
         * If mappingsETag is null and the compound etag also has a null mappingsEtag, then the
         * only way the compound etag here was created was if the request service was null, so
         * consider that a match...
         */

        String compoundETagMappingsETag = getMappingsETag(compoundETag);
		// A compound etag with no mappings part comes back unchanged from getMappingsETag, which
		// counts as a match; a mappings part must equal the current one.
		if (compoundETagMappingsETag != null && !compoundETagMappingsETag.equals(compoundETag)
				&& !compoundETagMappingsETag.equals(mappingsETag)) {
			/*
			 * The compoundETag has a mappingsETag subpart and this value does
			 * not match the most recent mappingsETag value, so return false.
			 */
			return false;
		}
		return true;
	}

	private static String getMappingsETag(String compoundETag) {
		if(compoundETag != null) {
			Matcher matcher = COMPOUND_ETAG_PATTERN.matcher(compoundETag);
			if (matcher.matches()) {
				int mappingsETagLength = Integer.parseInt(matcher.group(1));
				String eTags = matcher.group(2);
				// The length must leave at least one character for the state id; otherwise the
				// etag is not treated as compound.
				if(mappingsETagLength > 0 && mappingsETagLength < eTags.length()) {
					return eTags.substring(0, mappingsETagLength);
				}
			}
		}
		// Returning the input signals "no mappings part" to callers, which compare against it.
		return compoundETag;
	}    

	/** 
	 * Note: mappingService always represents the mappings associated with the current request, but stateId 
     * represents a Versioned Artifact at the CCM at some point in the past.
     * 
     * @return stateId
     */
    public static String getStateId(String eTag) {
    	if(eTag != null) {
    		/*
    		 * First check to see if this etag appears to have mappings info.
    		 */
			Matcher matcher = COMPOUND_ETAG_PATTERN.matcher(eTag);
			if (matcher.matches()) {
				int mappingsETagLength = Integer.parseInt(matcher.group(1));
				String eTags = matcher.group(2);
				if(mappingsETagLength > 0 && mappingsETagLength < eTags.length()) {
					// Strips the mappings etag, leaving the state id; for "3_abcs1" this gives
					// "s1".
					return eTags.substring(mappingsETagLength);
				}
			}
			
    		/*
    		 * The etag is either not a compound etag or it does not include
    		 * mappings info, so remove quotes if necessary before returning it.
    		 */
			if(eTag.length() > 1 && eTag.charAt(0) == '\"' && eTag.charAt(eTag.length() - 1) == '\"') {
				// A plain quoted etag is unquoted; an unquoted one is returned as is.
				return eTag.substring(1, eTag.length() - 1);
			}
    	}
    	return eTag;
    }
    
    public static boolean isValidAbsoluteUri(URI uri) {
        // String.valueOf turns a null URI into "null", which does not count as absolute.
        return isValidAbsoluteUri(String.valueOf(uri));
    }
    
    public static boolean isValidAbsoluteUri(String uriString) {
        try {
            return ABSOLUTE_URI_PATTERN.matcher(uriString).matches();
        } catch (Exception e) {
            return false;
        }
    }
    
    private static String resolveMappingsETag(
			IJPIMappingService mappingService) throws TeamRepositoryException {
		String mappingsETag = null;
		if(mappingService != null) {
			mappingsETag = mappingService.getMappingsEtag();
			// Surrounding quotes are removed so the bare value can be embedded in a compound etag.
			if (mappingsETag != null && mappingsETag.length() > 1
					&& mappingsETag.charAt(0) == '\"'
					&& mappingsETag.charAt(mappingsETag.length() - 1) == '\"') {
				mappingsETag = mappingsETag.substring(1,
						mappingsETag.length() - 1);
			}
		}
		return mappingsETag;
	}
    
    /**
     * Appends to the buffer passed in; each path yields "//xhtml:path|//path", joined to earlier
     * entries with "|".
     */
    private static void createXpathExpression(String[] nodePaths, StringBuffer navigableLinksXpathExpression) {
        for (String nodePath : nodePaths) {
            if (navigableLinksXpathExpression.length() > 0) {
            	navigableLinksXpathExpression.append("|");
            }
            navigableLinksXpathExpression.append("//");
            navigableLinksXpathExpression.append(Constants.NAMESPACE_PREFIX_XHTML);
            navigableLinksXpathExpression.append(":");
            navigableLinksXpathExpression.append(nodePath);
            navigableLinksXpathExpression.append("|");
            navigableLinksXpathExpression.append("//");
            navigableLinksXpathExpression.append(nodePath);
        }
    }

}
