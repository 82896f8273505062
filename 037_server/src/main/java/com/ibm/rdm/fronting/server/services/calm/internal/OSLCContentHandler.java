/*
 * Serves requirement resources and their link collections as RDF over HTTP. Incoming reads are
 * routed by accept and content type to either a single requirement or a requirement collection;
 * each is built as a Jena model from a describe query plus link queries, serialized as abbreviated
 * RDF/XML and written into the response. Link-collection reads split the request URI into a
 * requirement URI and a final collection segment, query existing link resources with SPARQL and
 * list their targets. Updates parse a posted RDF model, compare its targets with the queried
 * links, then create, relabel or delete links through the HTTP client service. No instance state
 * is kept.
 */
package com.ibm.rdm.fronting.server.services.calm.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCLinkCollection;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCLinks;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.links.internal.LinkServiceUtil;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OSLCContentHandler
{
    private static final String RDF_BAG_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#Bag";
	/**
	 * Content type a request must carry to get the collection view; sent with a non-collection
	 * accept header, it is rejected with 406.
	 */
	public static final String X_COM_IBM_RDM_COLLECTION_RDF_XML = "x-com.ibm.rdm.collection/rdf+xml";
	/**
	 * Together with OSLC_V1_COLLECTION_CONTENT_TYPE, an accept value that routes a request to
	 * handleOSLCCollection instead of the single-requirement path.
	 */
	public static final String X_OSLC_COLLECTION_CONTENT_TYPE = "application/x-oslc-rdm-requirement-collection+xml";
	/**
	 * Path segment appended to a requirement URI to address its implemented-by collection, and
	 * matched as the last segment when link collections are read or updated; any other segment is
	 * treated as validated-by.
	 */
	public static final String IMPLEMENTED_BY_COLLECTION = "implementedByCollection";
	public static final String VERIFIED_BY_COLLECTION = "validatedByCollection";
	/**
	 * Jena writer language name passed to Model.write in serializeModelToString.
	 */
	public static final String RDF_XML_ABBREV = "RDF/XML-ABBREV";
	public static final String RDM_RESOURCES_OSLC = "/rdm/resources/oslc";
    /**
     * Used as the target type when serializing link collections; it matches neither v1 type, so
     * the serialized RDF/XML is returned without DOM rewriting.
     */
    public static final String X_OSLC_RM_REQUIREMENT = "x-oslc-rm-requirement";
    /**
     * Accept value that makes getRequirementModel inline link targets and makes
     * serializeModelToString strip the rdf root element.
     */
    public static final String OSLC_V1_REQUIREMENT_CONTENT_TYPE = "application/x-oslc-rm-requirement-1.0+xml";
    public static final String OSLC_V1_COLLECTION_CONTENT_TYPE  = "application/x-oslc-rm-requirement-collection-1.0+xml";

	/**
	 * Returns the serialized body that was also written to httpResponse, or null when the request
	 * is rejected. acceptHeader must be non-null because it is compared with equals.
	 * Non-collection accept plus the collection content type gives a 406; otherwise a requirement
	 * model is built, while collection accept types are delegated wholesale.
	 */
	public String handleOSLCRequirement(String requestURI, IInternalHttpServiceExecutionContext context, 
			String contentType, String acceptHeader, HttpResponse httpResponse) 
	{
		if (!acceptHeader.equals(X_OSLC_COLLECTION_CONTENT_TYPE) && !acceptHeader.equals(OSLC_V1_COLLECTION_CONTENT_TYPE))
		{
			if (contentType != null && contentType.equals(X_COM_IBM_RDM_COLLECTION_RDF_XML))
			{
				try 
				{
					// A status other than 200 makes addContentToResponse copy this message into
					// the reason phrase as well as the body.
					addContentToResponse(httpResponse, "Content is not allowed: " + X_COM_IBM_RDM_COLLECTION_RDF_XML, acceptHeader, 406);
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
				return null;
			}
			
			// The accept header is passed on because it decides between inlined link targets (v1)
			// and links to sub-collection URLs.
			Model rrmModel = getRequirementModel(requestURI, context, acceptHeader);
            String modelContents = serializeModelToString(rrmModel, acceptHeader);
			try 
			{
				addContentToResponse(httpResponse, modelContents, acceptHeader, 200);
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// May be null if serialization failed; in that case addContentToResponse has already
			// written an empty body with status 200.
			return modelContents;
		}
		// Collection accept types still need the collection content type; handleOSLCCollection
		// answers 406 otherwise.
		return handleOSLCCollection(requestURI, context, contentType, acceptHeader, httpResponse);
	}

    /**
     * Builds a requirement-collection model: metadata comes from a describe query, links either
     * inline (v1 accept) or as sub-collection URLs, and members from the describe result's
     * "artifact" entries. If the describe throws InvalidQuerySyntax or IOException the trace is
     * printed and the model is still built, just without dcterms literals or members.
     */
    private Model getRequirementCollectionModel(String requestURI, IInternalHttpServiceExecutionContext context,
            String acceptHeader)
    {
        Model rrmModel;
        rrmModel = OSLCLinks.initialiseRRMModel();
        String name = null;
        String description = null;
        String modified = null;
        String creator = null;
        String created = null;
        List<String> resourceURIs = Arrays.asList(requestURI);
        // Declared outside the try so the member loop further down can test whether the describe
        // succeeded.
        Map<String, DescribeResult> describe = null;
        DescribeResult describeResult = null;
		try {
			// describe takes a list of URIs; with a single URI the result is read back with the
			// same URI as the key.
			describe = QueryServiceUtil.describe(resourceURIs, context);
			describeResult = describe.get(requestURI);

            // A "title" entry wins; "name" is only consulted when no title is present.
            DescribeEntry firstDescribeEntry = describeResult.getFirstDescribeEntry("title");
            if (firstDescribeEntry == null)
            {
                firstDescribeEntry = describeResult.getFirstDescribeEntry("name");
            }
            if (firstDescribeEntry != null)
            {
                name = firstDescribeEntry.getValue();
            }

            firstDescribeEntry = describeResult.getFirstDescribeEntry("description");
            if (firstDescribeEntry != null)
            {
                description = firstDescribeEntry.getValue();
            }
            
            firstDescribeEntry = describeResult.getFirstDescribeEntry("modified");
            if (firstDescribeEntry != null)
            {
                modified = firstDescribeEntry.getValue();
            }
            
            firstDescribeEntry = describeResult.getFirstDescribeEntry("created");
            if (firstDescribeEntry != null)
            {
                created = firstDescribeEntry.getValue();
            }
            
            firstDescribeEntry = describeResult.getFirstDescribeEntry("creator");
            if (firstDescribeEntry != null)
            {
                creator = firstDescribeEntry.getValue();
            }
		} catch (InvalidQuerySyntax e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}


        // The collection resource uses the request URI itself as its subject.
        Resource requirementResource = rrmModel.createResource(requestURI, OSLCLinks.requirementCollectionClass);
        
        // For v1, both link queries run inside one try; if the validated-by query throws, the
        // implemented-by targets are not added either and the exception is only printed.
        if (acceptHeader.equals(OSLC_V1_COLLECTION_CONTENT_TYPE))
        {
            try {
                String implementedBy = LinkServiceUtil.getLinkTypeInternalURL(context, OSLCLinkType.ImplementedBy);
                String validatedBy = LinkServiceUtil.getLinkTypeInternalURL(context, OSLCLinkType.ValidatedBy);

                // handle validatedBy
                QueryResults results = queryLinkCollections(validatedBy, requestURI, context);
                // Each result row binds linkTarget; rows whose binding has no URI are skipped.
                List<Result> results2 = results.getResults();
                for (Result result : results2)
                {
                	Binding bindingByName = result.getBindingByName("linkTarget");
                	String uri = bindingByName.getUri();
                	if (uri != null)
                	{
                		requirementResource.addProperty(OSLCLinkCollection.validatedBy, rrmModel.createResource(uri));                            	
                	}
                }
                
                // handle implementedBy
                results = queryLinkCollections(implementedBy, requestURI, context);
                results2 = results.getResults();
                for (Result result : results2)
                {
                    Binding bindingByName = result.getBindingByName("linkTarget");
                    String uri = bindingByName.getUri();
                    if (uri != null)
                    {
                        requirementResource.addProperty(OSLCLinkCollection.implementedBy, rrmModel.createResource(uri));                            
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            String implementedURL = requestURI + "/" + IMPLEMENTED_BY_COLLECTION;
            String verifiedURL = requestURI + "/" + VERIFIED_BY_COLLECTION;
            requirementResource.addProperty(OSLCLinks.implementedByCollection, rrmModel.createResource(implementedURL));
            requirementResource.addProperty(OSLCLinks.validatedByCollection, rrmModel.createResource(verifiedURL));
        }

        if (describeResult != null)
        {
            // Each artifact value becomes a member through the rdfLiWORKAROUND property;
            // handleOSLCCollection renames that property's local name to "li" in the serialized
            // text.
            DescribeEntry[] describeEntries = describeResult.getDescribeEntries("artifact");
            for(DescribeEntry describeEntry : describeEntries)
            {
                requirementResource.addProperty(OSLCLinks.rdfLiWORKAROUND, rrmModel.createResource(describeEntry.getValue()));
            }
        }
        
        // The Bag type is attached through rdfTypeWORKAROUND rather than rdf:type; its local name
        // is rewritten to "type" after serialization.
        requirementResource.addProperty(OSLCLinks.rdfTypeWORKAROUND, rrmModel.createResource(RDF.Bag.getURI()));

        // Only non-v1 responses carry the links-service URL, whose query string is the requirement
        // URI encoded with URLEncoder under the charset name from CharSet.Utf8.getMimeType(); an
        // encoding failure just omits the property.
        if (!acceptHeader.equals(OSLC_V1_COLLECTION_CONTENT_TYPE))
        {
        	try {
        	      String linksUri = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Links.getName() + "?"
        	      + URLEncoder.encode(requestURI, CharSet.Utf8.getMimeType());			
			requirementResource.addProperty(OSLCLinks.rmLinks, rrmModel.createResource(linksUri));
        	} catch (UnsupportedEncodingException e) {
        		
        		e.printStackTrace();
        	}
        }

        // Each metadata literal is added only when its describe entry was found, so absent entries
        // leave no empty properties.
        if (description != null)
        {
            requirementResource.addProperty(OSLCLinks.dctermsDescription, description);
        }

        if (creator != null)
        {
            requirementResource.addProperty(OSLCLinks.dctermsCreator, creator);            
        }
    
        if (modified != null)
        {
            requirementResource.addProperty(OSLCLinks.dctermsModified, modified);            
        }

        if (created != null)
        {
            requirementResource.addProperty(OSLCLinks.dctermsCreated, created);            
        }
	
        if (name != null)
        {
            requirementResource.addProperty(OSLCLinks.dctermsTitle, name);            
        }
		
		return rrmModel;
    }

    /**
     * Builds a single-requirement model the same way as the collection version but typed with
     * requirementClass, with no artifact members or Bag type. In the non-v1 branch it adds the
     * links-service URL next to the two sub-collection URLs. Describe failures of the two caught
     * types are printed and leave all metadata null.
     */
    private Model getRequirementModel(String requirementUrl,
            IInternalHttpServiceExecutionContext context,
            String acceptContentType)
    {
        Model rrmModel = OSLCLinks.initialiseRRMModel();
        String changeRequestName = null;
        String description = null;
        String modified = null;
        String creator = null;
        String created = null;
        List<String> resourceURIs = Arrays.asList(requirementUrl);
        Map<String, DescribeResult> describe = null;
        try 
        {
            describe = QueryServiceUtil.describe(resourceURIs, context);
            DescribeResult describeResult = describe.get(requirementUrl);
  
            // Title takes precedence over name, as in the collection model.
            DescribeEntry firstDescribeEntry = describeResult.getFirstDescribeEntry("title");
            if (firstDescribeEntry == null)
            {
                firstDescribeEntry = describeResult.getFirstDescribeEntry("name");
            }
            if (firstDescribeEntry != null)
            {
                changeRequestName = firstDescribeEntry.getValue();
            }

            firstDescribeEntry = describeResult.getFirstDescribeEntry("description");
            if (firstDescribeEntry != null)
            {
                description = firstDescribeEntry.getValue();
            }
            
            firstDescribeEntry = describeResult.getFirstDescribeEntry("modified");
            if (firstDescribeEntry != null)
            {
                modified = firstDescribeEntry.getValue();
            }
            
            firstDescribeEntry = describeResult.getFirstDescribeEntry("created");
            if (firstDescribeEntry != null)
            {
                created = firstDescribeEntry.getValue();
            }
            
            firstDescribeEntry = describeResult.getFirstDescribeEntry("creator");
            if (firstDescribeEntry != null)
            {
                creator = firstDescribeEntry.getValue();
            }
        } 
        catch (InvalidQuerySyntax e1) 
        {
            e1.printStackTrace();
        } 
        catch (IOException e1) 
        {
            e1.printStackTrace();
        }
        
        Resource requirementResource = rrmModel.createResource(requirementUrl, OSLCLinks.requirementClass);
        
        // v1 lists link targets directly via two SPARQL queries; a failure in either is printed
        // and skips the remaining targets.
        if (acceptContentType.equals(OSLC_V1_REQUIREMENT_CONTENT_TYPE))
        {
            try 
            {
                String implementedBy = LinkServiceUtil.getLinkTypeInternalURL(context, OSLCLinkType.ImplementedBy);
                String validatedBy = LinkServiceUtil.getLinkTypeInternalURL(context, OSLCLinkType.ValidatedBy);
                
                // handle validatedBy
                QueryResults results = queryLinkCollections(validatedBy, requirementUrl, context);
                List<Result> results2 = results.getResults();
                for (Result result : results2)
                {
                    Binding bindingByName = result.getBindingByName("linkTarget");
                    String uri = bindingByName.getUri();
                    if (uri != null)
                    {
                        requirementResource.addProperty(OSLCLinkCollection.validatedBy, rrmModel.createResource(uri));                            
                    }
                }
                
                // handle implementedBy
                results = queryLinkCollections(implementedBy, requirementUrl, context);
                results2 = results.getResults();
                for (Result result : results2)
                {
                    Binding bindingByName = result.getBindingByName("linkTarget");
                    String uri = bindingByName.getUri();
                    if (uri != null)
                    {
                        requirementResource.addProperty(OSLCLinkCollection.implementedBy, rrmModel.createResource(uri));                            
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            String implementedURL = requirementUrl + "/" + IMPLEMENTED_BY_COLLECTION;
            String verifiedURL = requirementUrl + "/" + VERIFIED_BY_COLLECTION;
            requirementResource.addProperty(OSLCLinks.implementedByCollection, rrmModel.createResource(implementedURL));
            requirementResource.addProperty(OSLCLinks.validatedByCollection, rrmModel.createResource(verifiedURL));
        	// The links URI sits inside the else branch, so v1 responses never carry rmLinks.
        	try {
              String linksUri = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Links.getName() + "?"
              + URLEncoder.encode(requirementUrl, CharSet.Utf8.getMimeType());			
			requirementResource.addProperty(OSLCLinks.rmLinks, rrmModel.createResource(linksUri));
        	} catch (UnsupportedEncodingException e) 
        	{
        		
        		e.printStackTrace();
        	}        
        }
        if (description != null)
        {
            requirementResource.addProperty(OSLCLinks.dctermsDescription, description);
        }

        if (creator != null)
        {
            requirementResource.addProperty(OSLCLinks.dctermsCreator, creator);            
        }
    
        if (modified != null)
        {
            requirementResource.addProperty(OSLCLinks.dctermsModified, modified);            
        }

        if (created != null)
        {
            requirementResource.addProperty(OSLCLinks.dctermsCreated, created);            
        }
    
        if (changeRequestName != null)
        {
            requirementResource.addProperty(OSLCLinks.dctermsTitle, changeRequestName);            
        }
        
        return rrmModel;
    }
    
    /**
     * Only the collection content type produces a body; any other content type, including null, is
     * answered with 406 and null is returned.
     */
    private String handleOSLCCollection(String requestUri, IInternalHttpServiceExecutionContext context, 
			String contentType, String accept, HttpResponse httpResponse) 
	{
		String modelContents = null;
		if (contentType != null && contentType.equals(X_COM_IBM_RDM_COLLECTION_RDF_XML))
		{
            Model rrmModel = getRequirementCollectionModel(requestUri, context, accept);

            modelContents = serializeModelToString(rrmModel, accept);
            

            // The replacement is textual over the whole serialized string, so every occurrence of
            // each workaround local name becomes "li" or "type". It must run after serialization
            // and before the body is written.
            modelContents = modelContents.replace(OSLCLinks.rdfLiWORKAROUND.getLocalName(), "li");
            modelContents = modelContents.replace(OSLCLinks.rdfTypeWORKAROUND.getLocalName(), "type");

            try 
            {
				addContentToResponse(httpResponse, modelContents, accept, 200);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
		else
		{
			try 
			{
				addContentToResponse(httpResponse, "Content is not allowed." +
						"  Content type must be " + X_COM_IBM_RDM_COLLECTION_RDF_XML, accept, 406);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return modelContents;
	}

    /**
     * Writes content as a UTF-8 byte entity. Null content becomes an empty body. Content-Length
     * counts bytes, not chars, so "é" gives a length of 2. The contentType argument is used
     * verbatim as the Content-Type header; callers pass the accept header.
     */
    private static void addContentToResponse(HttpResponse response, String content, 
    		String contentType, int statusCode) throws UnsupportedEncodingException 
    {
            if (content == null)
            {
                    content = "";
            }
            byte[] contentBytes = content.getBytes("UTF-8");
            InputStream contentStream = new ByteArrayInputStream(contentBytes);
            BasicHttpEntity outEntity = new BasicHttpEntity();
            response.setEntity(outEntity);
            outEntity.setContent(contentStream);
            response.setHeader("Content-Type", contentType);
            response.setHeader("Content-Length", String.valueOf(contentBytes.length));
            response.setStatusCode(statusCode);
            if (statusCode != 200)
            {
            	// For error statuses the whole message doubles as the status line's reason phrase.
            	response.setReasonPhrase(content);
            }
    }
    
    /**
     * Writes the model as abbreviated RDF/XML. For the two v1 types it re-parses the output with
     * DOM, keeps only the first element under the root, and re-emits it as the document root with
     * the root's attributes copied onto it. Other target types pass through unchanged. Any
     * exception is printed and null is returned.
     */
    public static String serializeModelToString(Model rrmModel, String targetContentType)
    {
        ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
        rrmModel.write(newModelContent, RDF_XML_ABBREV);
        
        byte[] newModelBytes = newModelContent.toByteArray();
        String newModelContentString = null;
        
        try
        {
        if (targetContentType.equals(OSLC_V1_REQUIREMENT_CONTENT_TYPE) || 
                targetContentType.equals(OSLC_V1_COLLECTION_CONTENT_TYPE)) 
            {
           ByteArrayInputStream bytes = new ByteArrayInputStream(newModelBytes);
           DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();            
           Document doc = builder.parse(bytes); 
           
           // get root node.  assume its the rdf node
           Element rdf = doc.getDocumentElement();
                   
           // get first element of root node.  assume its the oslc_rm node
           // this implicitly assumes that oslc_rm contains all information
           // of the rdf resource.
           Element oslc_rm = null; 
           // Text nodes such as whitespace between tags are skipped; only the first element child
           // is kept, so any further top-level resources are dropped. With no element child
           // oslc_rm stays null, importNode fails and the method returns null.
           NodeList list = rdf.getChildNodes();
           for (int i=0; i< list.getLength(); i++)
           {
               if (list.item(i) instanceof Element)
               {
                   oslc_rm = (Element)list.item(i);
                   break;
               }
           }
                   
           Document newDoc = builder.newDocument();
           // The node is deep-copied with importNode because a node from one DOM document cannot
           // be appended to another.
           Element newNode = (Element)newDoc.importNode(oslc_rm, true);
           newDoc.appendChild(newNode);
           
           // copy all the namespace attributes to oslc_rm node
           NamedNodeMap map = rdf.getAttributes();
           // Copying the root's attributes carries its namespace declarations over, so prefixes
           // used inside the kept subtree stay declared once the rdf root is gone.
           for (int i = 0; i < map.getLength(); i++)
           {
               Node temp = map.item(i);
               newNode.setAttribute(temp.getNodeName(), temp.getNodeValue());
           }
           
           // An identity transformer with default output settings turns the new DOM back into
           // text.
           Transformer transformer = TransformerFactory.newInstance().newTransformer();
           StreamResult result = new StreamResult(new StringWriter());
           DOMSource source = new DOMSource(newDoc);
           transformer.transform(source, result);
           
           String xmlString = result.getWriter().toString();
           
           // Re-encoding to bytes lets both branches share the single UTF-8 decode below.
           newModelBytes = xmlString.getBytes("UTF-8");
           }
        
        newModelContentString = new String(newModelBytes, "UTF-8");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return newModelContentString;
    }
    
    /**
     * Runs the link query with a "context" parameter of "_PUBLIC_CONTEXT"; the trailing true is
     * passed to querySparql unchanged. Each result row binds link and linkTarget, and label when
     * the link has one.
     */
    public static QueryResults queryLinkCollections(String linkTypeUrl, String requirementUri, IInternalHttpServiceExecutionContext context) throws Exception 
    {
        String constructCALMQuery = constructGetLinksForRequirementQuery(linkTypeUrl, requirementUri);
        Map<String,String[]> queryParamMap = new HashMap<String,String[]>();
        queryParamMap.put("context", new String[]{"_PUBLIC_CONTEXT"});
        return QueryServiceUtil.querySparql(constructCALMQuery, context, queryParamMap, true);
    }

    public String handleLinkCollections(String requestURI, IInternalHttpServiceExecutionContext context) throws Exception 
	{
		String requirementUri = null;
		String linkTypeId = null;
		int lastIndexOf = requestURI.lastIndexOf("/");
		if (lastIndexOf != -1)
		{
			requirementUri = requestURI.substring(0, lastIndexOf);
			linkTypeId = requestURI.substring(lastIndexOf + 1);
		}

		OSLCLinkType linkType = null;
		if (linkTypeId.equals(IMPLEMENTED_BY_COLLECTION))
		{
			linkType = OSLCLinkType.ImplementedBy;
		}
		else
		{
			linkType = OSLCLinkType.ValidatedBy;
		}

        String linkTypeUrl = LinkServiceUtil.getLinkTypeInternalURL(context, linkType);
    	
		// The query uses the requirement URI, while the listing below uses the full request URI as
		// its subject.
		QueryResults queryResults = queryLinkCollections(linkTypeUrl, requirementUri, context);
		if (queryResults == null)
		{
			return null;
		}

		List<Result> results = queryResults.getResults();
		return getOSLCLinkCollectionsContents(requestURI, results, linkType, context);
	}

    /**
     * Parses the request entity as RDF/XML (a null language means Jena's default), resolving
     * relative URIs against requestURI. The request must be an entity-enclosing request for the
     * cast to succeed.
     */
    public static void handleOSLCLinkUpdate(String requestURI,
			IInternalHttpServiceExecutionContext context) throws IOException, Exception 
	{
		String requirementUri = null;
		String linkTypeId = null;
		int lastIndexOf = requestURI.lastIndexOf("/");
		if (lastIndexOf != -1)
		{
			requirementUri = requestURI.substring(0, lastIndexOf);
			linkTypeId = requestURI.substring(lastIndexOf + 1);
		}
		
		Model rrmModel = OSLCLinkCollection.initialiseRRMModel();
        InputStream input = ((BasicHttpEntityEnclosingRequest) context.getRequest()).getEntity().getContent();
		rrmModel.read(input, requestURI, null);

		handleOSLCLinkUpdate(rrmModel, context, requirementUri, linkTypeId);
	}
    
    /**
     * Treats the posted model as the full desired content of one link collection. Existing links
     * are queried once; targets in the model are created or relabelled first, then existing links
     * whose target is absent are deleted. Links created in this call are not in results, so the
     * delete pass cannot remove them. A null query result changes nothing.
     */
    public static void handleOSLCLinkUpdate(Model rrmModel, IInternalHttpServiceExecutionContext context, 
    		String requirementUri, String linkTypeId) throws IOException, Exception
    {

		OSLCLinkType linkType = null;
		Property prop = null;
		if (linkTypeId.equals(IMPLEMENTED_BY_COLLECTION))
		{
			linkType = OSLCLinkType.ImplementedBy;
			// The property chosen here is what the model is scanned for, so a posted body using
			// the other property has no effect on this collection.
			prop = OSLCLinkCollection.implementedBy;
		}
		else
		{
			linkType = OSLCLinkType.ValidatedBy;
			prop = OSLCLinkCollection.validatedBy;
		}
        
        String linkTypeUrl = LinkServiceUtil.getLinkTypeInternalURL(context, linkType);
		
		QueryResults queryResults = queryLinkCollections(linkTypeUrl, requirementUri, context);
		if (queryResults == null)
		{
			return;
		}
		List<Result> results = queryResults.getResults();
		
		createOrUpdateLinksIfNeeded(context, requirementUri, linkTypeUrl, rrmModel,
				prop, results);

		deleteLinksIfNeeded(context, rrmModel, prop, results);
	}

	/**
	 * Looks at every object of prop in the whole model, whatever its subject. Literals are
	 * skipped, and so are blank nodes, whose getURI returns null. The label comes from rdfs:label
	 * when present.
	 */
	private static void createOrUpdateLinksIfNeeded( IInternalHttpServiceExecutionContext context,
			String requirementUri, String linkTypeUrl, Model rrmModel, Property prop,
			List<Result> results) 
	{
		NodeIterator linkNodes = rrmModel.listObjectsOfProperty(prop);
		while (linkNodes.hasNext())
		{
			RDFNode linkNode = linkNodes.nextNode();
			
			if (linkNode.isResource())
			{
				Resource linkResource = (Resource)linkNode;
				String label = null;
				Statement property = linkResource.getProperty(OSLCLinkCollection.rdfsLabel);
				if (property != null)
				{
					label = property.getString();
				}
				String uri = linkResource.getURI();
				if (uri != null)
				{
					createOrUpdateLinkIfNecessary(requirementUri, uri, label, linkTypeUrl, results, context);
				}
			}
		}
	}

	/**
	 * For each existing link with a target URI, rescans the posted targets and deletes the link
	 * when none matches. Work grows as results times posted targets. A failed delete throws and
	 * stops the remaining deletes.
	 */
	private static void deleteLinksIfNeeded(IInternalHttpServiceExecutionContext context,
			Model rrmModel, Property prop, List<Result> results) 
			throws Exception, UnexpectedResponseException 
	{
		for (Result result : results)
		{
			Binding bindingByName = result.getBindingByName("linkTarget");
			String uri = bindingByName.getUri();
			if (uri != null)
			{
				boolean found = false;
				NodeIterator linkNodes1 = rrmModel.listObjectsOfProperty(prop);
				while (linkNodes1.hasNext())
				{
					RDFNode linkNode = linkNodes1.nextNode();
					if (linkNode.isResource())
					{
						Resource hasParticipantBNodeResource = (Resource)linkNode;
						String newUri = hasParticipantBNodeResource.getURI();
						if (newUri != null && newUri.equals(uri))
						{
							found = true;
							break;
						}
					}
				}

				// send delete request for link if no longer exists in tree
				if (!found)
				{
					Binding linkBinding = result.getBindingByName("link");
					String linkUri = linkBinding.getUri();
					deleteLink(context, linkUri);
				}
			}
		}
	}

	/**
	 * A null link URI is a no-op. The delete passes "*" as its second argument, and anything but
	 * 200 throws UnexpectedResponseException. The finally block finalizes the response on both
	 * success and failure.
	 */
	private static void deleteLink(IInternalHttpServiceExecutionContext context, String linkUri) 
			throws Exception, UnexpectedResponseException 
	{
		if (linkUri != null)
		{
			
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			org.apache.http.HttpResponse jfsResponse = httpClient.deleteResource(linkUri, "*", context.getRequest());

			try{
				int status = jfsResponse.getStatusLine().getStatusCode();
				if( 200 != status ){
					throw new UnexpectedResponseException(jfsResponse);
				}
			}  finally {
				httpClient.finalizeResponse(jfsResponse); 
			}
		}
	}
	
	/**
	 * Targets are matched only by URI.
	 */
	private static void createOrUpdateLinkIfNecessary(String sourceUri, String targetUri, String label,
			String linkTypeUrl, List<Result> results, IInternalHttpServiceExecutionContext context) 
	{
		// Only the first result with a matching target is used; the break prevents a second update
		// when the query returns duplicate rows.
		boolean found = false;
		String existingLabel = null;
		for (Result result : results)
		{
			Binding bindingByName = result.getBindingByName("linkTarget");
			String uri = bindingByName.getUri();
			if (uri != null && targetUri.equals(uri))
			{
				// found link
				found = true;
				
				Binding labelBinding = result.getBindingByName("label");
				if (labelBinding != null)
				{
					// The existing label is the literal's content, so it is compared as plain text
					// with the posted label.
					existingLabel = labelBinding.getLiteral().getContent();
				}
				updateLinkIfLabelChanged(sourceUri, targetUri, label, linkTypeUrl, context,
						existingLabel, result);
				break;
				
			}
		}
		
		// A target with no existing link of this type gets a new link, with its label if one was
		// posted.
		if (!found)
		{
			createLink(sourceUri, targetUri, label, linkTypeUrl, context);
		}
	}

	/**
	 * Updates when labels differ. Existing "A" with new "B" sends a PUT with "B". Existing "A"
	 * with no new label sends a PUT without a label, which clears it. No existing label with a new
	 * label sends a PUT. Equal labels or two missing labels send nothing. Errors are printed, not
	 * propagated.
	 */
	private static void updateLinkIfLabelChanged(String sourceUri, String targetUri, String label,
			String linkTypeUrl, IInternalHttpServiceExecutionContext context,
			String existingLabel, Result result) 
	{
		if (existingLabel != null)
		{
			if (label == null || !existingLabel.equals(label))
			{
				Binding linkBinding = result.getBindingByName("link");
				String linkUri = linkBinding.getUri();
				try {
					updateLink( sourceUri, targetUri, label, linkTypeUrl, context, linkUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if (label != null)
		{
			Binding linkBinding = result.getBindingByName("link");
			String linkUri = linkBinding.getUri();
			try {
				updateLink( sourceUri, targetUri, label, linkTypeUrl, context, linkUri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * POSTs the link to the links service under the configured front-side URL. Only 201 counts as
	 * success, but every failure is printed and swallowed, so callers cannot tell that creation
	 * failed. The response is finalized whenever one was received.
	 */
	private static void createLink(String sourceUri, String targetUri, String label, String linkTypeUrl,
			IInternalHttpServiceExecutionContext context) 
	{
		// create the link
		ClientLink oslcLink = new ClientLink();
		if (label != null)
		{
			oslcLink.setLabel(label);
		}
		oslcLink.addSourceUrl(sourceUri);
		oslcLink.addTargetUrl(targetUri);
		oslcLink.setLinkTypeUrl(linkTypeUrl);
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		org.apache.http.HttpResponse jfsResponse = null;

		try
		{
      String linkServiceURL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Links.getName();
      jfsResponse = httpClient.postResource(linkServiceURL, oslcLink.getXmlString(), HttpContentTypes.RdfXml.getMimeType(),
          null, context.getRequest());
			int status = jfsResponse.getStatusLine().getStatusCode();
			if( 201 != status ) {
				throw new UnexpectedResponseException(jfsResponse);
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}  finally {
			if (jfsResponse != null)
			{
				try {
					httpClient.finalizeResponse(jfsResponse);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * PUTs a full link body (label, source, target, type) to the link's own URI, passing "*" as
	 * the fourth argument. Only 200 counts as success; failures are printed and swallowed, and the
	 * response is finalized in finally.
	 */
	private static void updateLink(String sourceUri, String targetUri, 
			String label, String linkTypeUrl, 
			IInternalHttpServiceExecutionContext context, String linkUri) 
	{
		// create the link
		ClientLink oslcLink = new ClientLink();
		if (label != null)
		{
			oslcLink.setLabel(label);
		}
		
		oslcLink.addSourceUrl(sourceUri);
		oslcLink.addTargetUrl(targetUri);
		oslcLink.setLinkTypeUrl(linkTypeUrl);
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		org.apache.http.HttpResponse jfsResponse = null;

		try
		{
			jfsResponse = httpClient.putResource(linkUri, oslcLink.getXmlString(), HttpContentTypes.RdfXml.getMimeType(),
					"*", context.getRequest());
			int status = jfsResponse.getStatusLine().getStatusCode();
			if( 200 != status ) {
				throw new UnexpectedResponseException(jfsResponse);
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}  finally {
			if (jfsResponse != null)
			{
				try {
					httpClient.finalizeResponse(jfsResponse);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds a link-collection resource at the request URI with one property per queried target,
	 * then serializes with a non-v1 type so the RDF root is kept.
	 */
	private static String getOSLCLinkCollectionsContents(String requestUri, List<Result> results, OSLCLinkType linkType, 
			IInternalHttpServiceExecutionContext context) 
	{
		// construct the RDF model
		Model rrmModel = OSLCLinkCollection.initialiseRRMModel();

		Resource requirementResource = rrmModel.createResource(requestUri, OSLCLinkCollection.linkCollectionClass);
		
		for (Result result : results)
		{
			Binding bindingByName = result.getBindingByName("linkTarget");
			String uri = bindingByName.getUri();
			if (uri != null)
			{
				Binding labelBinding = result.getBindingByName("label");			
				// Results that have no label are listed without one. Labels are attached to the
				// targets only for ImplementedBy; ValidatedBy targets are listed without one.
				if (linkType == OSLCLinkType.ImplementedBy)
				{
					requirementResource.addProperty(OSLCLinkCollection.implementedBy, rrmModel.createResource(uri));
					if (labelBinding != null)
					{
						// getResource returns the node created just above, so the label is
						// attached to the target resource, not to the link.
						Resource resource1 = rrmModel.getResource(uri);
						resource1.addProperty(OSLCLinkCollection.rdfsLabel, labelBinding.getLiteral().getContent());
					}
				}
				else
				{
					requirementResource.addProperty(OSLCLinkCollection.validatedBy, rrmModel.createResource(uri));
				}
			}
		}
		
		return serializeModelToString(rrmModel, X_OSLC_RM_REQUIREMENT);
	}
	
	/**
	 * Asks for distinct rows of link, target and optional label for links of type rrm:Link whose
	 * link type and source match the arguments. Both URIs pass through escapeIri before being
	 * placed inside angle brackets.
	 */
	private static String constructGetLinksForRequirementQuery(String linkTypeUrl, String requirementUrl)
	{
	    String[] prefixes = new String[] {
	            "rrm: <http://www.ibm.com/xmlns/rrm/1.0/>",
	            "rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>",
	            XmlNamespaces.Rdfs.getPrefix() + ": <" + XmlNamespaces.Rdfs.getURL() + ">",
	            "dc: <http://purl.org/dc/terms/>"};
	    
	    String[] bindings = new String[] {"?link", "?linkTarget", "?label"};

	    String[] conditions = new String[] {
	            "?link rdf:type rrm:Link .",
	            "?link rrm:hasLinkType <" + escapeIri(linkTypeUrl) + "> .",
	            "?link rrm:linkSource <" + escapeIri(requirementUrl) + "> .",
	            "?link rrm:linkTarget ?linkTarget .",
	            "OPTIONAL { ?link rdfs:label ?label . }",
	    };

	    return QueryServiceUtil.constructDistinctSparqlString(prefixes, bindings, conditions, true);
	}

	// percent-encode characters that may not appear inside a SPARQL IRI reference
	private static String escapeIri(String iri)
	{
		// Null passes through unchanged.
		if (iri == null)
		{
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : iri.toCharArray())
		{
			// Control characters, space and the listed characters become an uppercase two-digit
			// %XX escape: space gives "%20" and "<" gives "%3C". '%' itself is kept, so an
			// already-escaped "a%20b" stays as it is.
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) != -1)
			{
				escaped.append(String.format("%%%02X", (int) c));
			}
			else
			{
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

}
