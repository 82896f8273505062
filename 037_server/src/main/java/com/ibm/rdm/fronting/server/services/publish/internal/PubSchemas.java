/*
 * Builds and returns XML Schema documents for publishing, either by fetching a fixed schema file
 * from the front-side server or by assembling one in a DOM from live queries. The two public entry
 * points take the last segment of the request URI and pick a PubType by comparing it with each
 * type's singular or plural name. Static schemas are streamed back with a URL token replaced.
 * Dynamic schemas start from the resource template document, which fillSchema fills with imports,
 * namespaces, attribute references, link-type sequences and per-type content trees. The attribute
 * schema is built from scratch by generateAttributeSchema. Every path ends by writing its result
 * to the execution context's response through PublishServiceUtil.setResponse, except where an
 * early return or a null query result stops it first.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.services.publish.PublishService;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields, so calls share no state beyond what Config and the
 * passed context provide.
 */
public class PubSchemas 
{
	/**
	 * Serves a pre-built schema chosen by the URI's ending, except that the attribute type is
	 * always generated because its content depends on the attribute groups that currently exist.
	 */
	public static final void getStaticSchema(PubResourceContext pubResourceContext, String uri) 
	throws Exception
	{
		// Matching is case-insensitive: both the URI and each type name are lowercased, so
		// ".../schema/Review" and ".../schema/review" select the same type.
		uri = uri.toLowerCase();
		// The attribute check comes before the loop so that ATTRIBUTE, which the loop would also
		// match, is generated rather than loaded; within the loop the first type in enum order
		// whose singular name ends the URI wins, and a URI matching none writes no response.
		if(uri.endsWith("/" + PubType.ATTRIBUTE.singular.toLowerCase()))
			generateAttributeSchema(pubResourceContext);
		else
			for(PubType pubType : PubType.values())
				if(uri.endsWith("/" + pubType.singular.toLowerCase())) {loadSchema(pubResourceContext, pubType); break;}		
	};
	
	/**
	 * Fetches the type's schema file from the front-side server's resources path and writes its
	 * text to the response.
	 */
	private static final void loadSchema(PubResourceContext pubResourceContext, PubType pubType) 
	throws Exception
	{
		String resource = null;
		IHttpClientWrapperService httpClient = pubResourceContext.getExecutionContext().getService(IHttpClientWrapperService.class);
		// The incoming request is passed along with the fetch, and the returned response must be
		// handed back to finalizeResponse once it has been read.
		HttpResponse httpResponse = httpClient.getResource(Config.getInstance().getRDMFrontSideURL() + "/resources/" + pubType.fileName, pubResourceContext.getExecutionContext().getRequest());
		try
		{
	        resource = StreamUtil.inputStreamToString(httpResponse.getEntity().getContent());
	        // Every occurrence of the __FRONTSIDE_SERVER_URL__ token in the file becomes the
	        // configured front-side URL plus "/publish", so schema locations inside the file point
	        // back at this publish service.
	        PublishServiceUtil.setResponse(pubResourceContext.getExecutionContext().getResponse(), resource.replaceAll("__FRONTSIDE_SERVER_URL__", Config.getInstance().getRDMFrontSideURL() + "/publish"));
		}
		finally
		{
			// Runs even when reading the body or writing the response throws, so the HTTP response
			// is always released.
			httpClient.finalizeResponse(httpResponse);
		}
	};		
	
	/**
	 * Chooses a generated schema from the plural type name that ends the URI, with the attribute
	 * schema again handled by its own generator.
	 */
	public static final void getDynamicSchema(PubResourceContext pubResourceContext, String uri)
	throws Exception
	{
		// The greedy pattern removes everything up to and including the last slash, e.g.
		// "/publish/schema/Reviews" becomes "reviews".
		String type = uri.toLowerCase().replaceAll(".*/", "");
		// Inside the loop the first two checks do not use the loop variable, so they decide on the
		// first pass: the use-case-context plural maps to USECASEDIAGRAM and the _USECASE plural
		// maps to USECASE; any other value is matched against each type's plural, and no match
		// writes nothing.
		if(type.compareTo(PubType.ATTRIBUTE.singular.toLowerCase()) == 0)
			generateAttributeSchema(pubResourceContext);
		else
			for(PubType pubType : PubType.values())
				if(type.compareTo(PubType.USECASECONTEXT.plural.toLowerCase()) == 0) {generateSchema(pubResourceContext, PubType.USECASEDIAGRAM); break;}
				else if(type.compareTo(PubType._USECASE.plural.toLowerCase()) == 0) {generateSchema(pubResourceContext, PubType.USECASE); break;}
				else if(type.compareTo(pubType.plural.toLowerCase()) == 0) {generateSchema(pubResourceContext, pubType); break;}
	}
	
	/**
	 * Builds an attribute schema with one xs:element per attribute group, each holding an
	 * xs:complexType/xs:all with an optional child element for every attribute the group defines.
	 */
	private static void generateAttributeSchema(PubResourceContext pubResourceContext)
	throws Exception
	{
		// Obtain the gURIs for all of the current Attributes
		String query = "query=dc:format%3D%22application/x-com.ibm.rdm.attributegroupstyle%2Bxml%22";
		// The query asks the server for every resource whose format is the attribute group style;
		// its result lists the documents to read.
		Document publishedCollection = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/query?" + query);
		// With no query result the method returns before creating any output, so no response is
		// written.
		if(publishedCollection == null) return;
		// Passing null gives an empty document that the schema root is built into.
		Document outputDOM = PublishServiceUtil.loadDOMInputStream(null); 
			// The new xs:schema root declares the attribute target namespace, and every group
			// element below is added under this node.
			Element node = PublishServiceUtil.createElement(outputDOM, outputDOM, null, "xs:schema", new String[]{
				"xmlns:tns", 			"http://galbenia.net/xmlns/alm/rm/attribute/v0.1",
				"attributeFormDefault", "unqualified",
				"elementFormDefault", 	"qualified",
				"targetNamespace", 		"http://galbenia.net/xmlns/alm/rm/attribute/v0.1",
				"xmlns:xs", 			"http://www.w3.org/2001/XMLSchema"});
				// Each element whose local name is "uri" holds the location of one attribute group
				// document.
				NodeList attributeLocations = PublishServiceUtil.xPathQuery(publishedCollection, "//*[local-name()='uri']");
				// Keyed by group id, so several documents that share an id add their attributes to
				// one xs:element instead of creating duplicates.
				Map<String, XsElementMapEntry> xsElementMap = new HashMap<String, XsElementMapEntry>();
				int locationCount = attributeLocations.getLength(); 
				for(int i=0; i < locationCount; i++)
				{
					Node locationValue = attributeLocations.item(i);
					try
					{
						// Any NullPointerException raised while handling this location, for
						// example when the document has no attributeGroupStyle root, is logged by
						// the catch below and the loop moves on to the next location.
						Document attributeDocument = pubResourceContext.getResourceDocument(PublishServiceUtil.getNodeTextContentFromNode(locationValue));
						// An attribute document that cannot be loaded is skipped, and processing
						// goes on with the later locations.
						if(attributeDocument == null) continue;
						// Only the first attributeGroupStyle root is used; its id names the
						// xs:element and its displayName becomes the element's label.
						Element groupNode = (Element)PublishServiceUtil.xPathQuery(attributeDocument, "/style:attributeGroupStyle[position()=1]").item(0);
						String xsElementName = groupNode.getAttribute("id");
						XsElementMapEntry xsElementMapEntry = null;
						// On the first sighting of a group id, the element, its annotation label
						// and its xs:all container are created once and the container is stored in
						// the map for later documents.
						if(xsElementMap.containsKey(xsElementName) == false)
						{
							Element xsElement = PublishServiceUtil.createElement(outputDOM, node, null, "xs:element",
								"name", xsElementName);
							Element appInfo = PublishServiceUtil.createElementAncestry(outputDOM, xsElement, null, new String[]{"xs:annotation", "xs:appinfo", "label"});
							appInfo.setTextContent(groupNode.getAttribute("displayName"));
							Element xsSequence = PublishServiceUtil.createElementAncestry(outputDOM, xsElement, null, new String[]{"xs:complexType", "xs:all"});
							xsElementMapEntry = new XsElementMapEntry(xsSequence);
							xsElementMap.put(xsElementName,  xsElementMapEntry);
						}
						else
						{
							xsElementMapEntry = xsElementMap.get(xsElementName);
						}
						// Enumeration attributes are always typed as string, while plain attribute
						// styles pass null so each element's own type attribute is used.
						getAttributeSchemaAddElementNodes(outputDOM, xsElementMapEntry, "string", attributeDocument, "/style:attributeGroupStyle/style:enumerationAttributeStyle");
						getAttributeSchemaAddElementNodes(outputDOM, xsElementMapEntry, null, attributeDocument, "/style:attributeGroupStyle/style:attributeStyle");
					}
					catch(NullPointerException innerException) {PublishService.logger.error(innerException.getMessage(), innerException);}
				}
			// The response is written after all locations are processed, including the case where
			// none were found and the schema root is empty.
			PublishServiceUtil.setResponse(pubResourceContext.getExecutionContext().getResponse(), outputDOM);
	};
	
	/**
	 * Adds one optional xs:element per node matched by xPathString to the entry's container,
	 * skipping names already present in that entry.
	 */
	private static void getAttributeSchemaAddElementNodes(Document outputDOM, XsElementMapEntry xsElementMapEntry, String type, Document attributeDocument, String xPathString)
	{
		// Keeps the caller's type because type is overwritten inside the loop; without this copy
		// the first element's type would be reused for every later element.
		String inputType = type;
		NodeList elementNodes = PublishServiceUtil.xPathQuery(attributeDocument, xPathString);
		int elementNodeCount = elementNodes.getLength();
		for(int j=0; j < elementNodeCount; j++)
		{
			Element element = (Element)elementNodes.item(j);
			// A null or empty type means the element's own type attribute is read and lowercased,
			// with "uri" mapped to the schema's anyURI type.
			if(inputType == null || inputType.length() == 0) 
				{type = element.getAttribute("type").toLowerCase();if(type.compareTo("uri") == 0) type = "anyURI";}
			// The name joins id and type, e.g. id "priority" with type "URI" gives
			// "priority_anyURI" and schema type "xs:anyURI", while an enumeration with id "status"
			// gives "status_string" and "xs:string".
			String fullName = element.getAttribute("id") + "_" + type;
			String xsElementType 	= "xs:" + type;
			// Duplicates are checked per group entry only, so the same name can appear under two
			// different groups.
			if(xsElementMapEntry.hasContainedXsElement(fullName) == false)
			{
				xsElementMapEntry.addContainedXsElement(fullName);
				Element appInfo = PublishServiceUtil.createElementAncestry(outputDOM, xsElementMapEntry.getXsSequence(), null, 
					new String[]{"xs:element", "xs:annotation", "xs:appinfo", "label"},
					new String[][]{{"minOccurs", "0", "name", fullName, "type", xsElementType}});
				appInfo.setTextContent(element.getAttribute("displayName"));
			}
		}
	}
	
	/**
	 * Pairs the xs:all node that holds a group's attribute elements with the set of names already
	 * added to it.
	 */
	private static class XsElementMapEntry
	{
		/**
		 * Despite its name this holds the xs:all node created for the group.
		 */
		private Element xsSequence;
		/**
		 * Filled by addContainedXsElement as elements are created, so repeated ids across
		 * documents are added once.
		 */
		private Set<String> containedXsElements; 
		
		public XsElementMapEntry(Element xsSequence)
		{
			this.xsSequence = xsSequence;
			this.containedXsElements = new HashSet<String>();
		}
		
		public Element getXsSequence() {return this.xsSequence;}
		public void addContainedXsElement(String containedXsElement) {this.containedXsElements.add(containedXsElement);}
		public boolean hasContainedXsElement(String containedXsElement) {return this.containedXsElements.contains(containedXsElement);}
	}
	
	/**
	 * Loads the generic resource import schema and hands it to fillSchema, which adds everything
	 * specific to pubType.
	 */
	private static void generateSchema(PubResourceContext pubResourceContext, PubType pubType)
	throws Exception
	{
		// The template always comes from the RESOURCE type's file, whatever pubType is requested.
		Document resourceImportSchema = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/resources/" + PubType.RESOURCE.fileName);
		// The first schema element becomes the root that receives namespaces and imports, and the
		// first element declaration is passed along with the imports.
		Node rootNode = PublishServiceUtil.xPathQuery(resourceImportSchema, "//*[local-name()='schema']").item(0);
		Node mainElementNode = PublishServiceUtil.xPathQuery(resourceImportSchema, "//*[local-name()='element']").item(0);
		fillSchema(pubResourceContext, pubType, resourceImportSchema, rootNode, mainElementNode);
	};
	
	/**
	 * Fills the template in place: namespaces and imports first, then the attribute, incoming and
	 * outgoing placeholders, then content and aggregated content trees, and finally writes the
	 * document to the response.
	 */
	private static void fillSchema(PubResourceContext pubResourceContext, PubType pubType, 
		Document resourceImportSchema, Node rootNode, Node mainElementNode)
	throws Exception
	{
		// The xhtml namespace and the three fixed imports go in before any per-type ones, so every
		// generated schema has them.
		addResourceNamespaces((Element)rootNode);
		addResourceImports(resourceImportSchema, rootNode, mainElementNode);
		addDataSourceNamespaces((Element)rootNode, pubType.singular.toLowerCase());
		addDataSourceImports(resourceImportSchema, rootNode, mainElementNode, pubType.singular.toLowerCase());
		
		// Walks the child type chain, so a type whose child itself has a child also gets the
		// grandchild's namespace and import.
		PubType childPubType = pubType.childPubType;
		while(childPubType != null)
		{
			// A review always adds its participant, artifact and comment imports in place of its
			// child type's, and adds them again on each step of the chain.
			if(PubType.REVIEW == pubType)
			{
				addDataSourceNamespaces((Element)rootNode, PubType.REVIEWPARTICIPANT.singular.toLowerCase());
				addDataSourceImports(resourceImportSchema, rootNode, mainElementNode, PubType.REVIEWPARTICIPANT.singular.toLowerCase());
				
				addDataSourceNamespaces((Element)rootNode, PubType.REVIEWARTIFACT.singular.toLowerCase());
				addDataSourceImports(resourceImportSchema, rootNode, mainElementNode, PubType.REVIEWARTIFACT.singular.toLowerCase());
				
				addDataSourceNamespaces((Element)rootNode, PubType.REVIEWCOMMENT.singular.toLowerCase());
				addDataSourceImports(resourceImportSchema, rootNode, mainElementNode, PubType.REVIEWCOMMENT.singular.toLowerCase());
			}
			else
			{
				addDataSourceNamespaces((Element)rootNode, childPubType.singular.toLowerCase());
				addDataSourceImports(resourceImportSchema, rootNode, mainElementNode, childPubType.singular.toLowerCase());
			}
			childPubType = childPubType.childPubType;
		}
		
		// Each placeholder is removed and its former parent kept, so new elements land where the
		// placeholder sat without leaving the placeholder in the output.
		Node selector = PublishServiceUtil.xPathQuery(resourceImportSchema, "//*[local-name()='placeholder1']").item(0); // the placeholder for attribute import
		Node selectorParentNode = selector.getParentNode();
		selectorParentNode.removeChild(selector);
		Node attributeNode = selectorParentNode;

		selector = PublishServiceUtil.xPathQuery(resourceImportSchema, "//*[local-name()='placeholder2']").item(0); // the placeholder for incoming
		selectorParentNode = selector.getParentNode();
		selectorParentNode.removeChild(selector);
		Node incomingNode = selectorParentNode;

		selector = PublishServiceUtil.xPathQuery(resourceImportSchema, "//*[local-name()='placeholder3']").item(0); // the placeholder for outgoing
		selectorParentNode = selector.getParentNode();
		selectorParentNode.removeChild(selector);
		Node outgoingNode = selectorParentNode;

		// The content and aggregatedContent declarations are found now but filled only after the
		// attribute and link-type steps below.
		selector = PublishServiceUtil.xPathQuery(resourceImportSchema, "//*[local-name()='element'][@name='content']").item(0); // attach the content value
		Node contentNode = selector;

		selector = PublishServiceUtil.xPathQuery(resourceImportSchema, "//*[local-name()='element'][@name='aggregatedContent']").item(0); // attach the aggregatedContent value
		Node aggregatedContent = selector;

		// Obtain the gURIs for all of the current Attributes
		String query = "/query?query=contentType%3D%22application/x-com.ibm.rdm.attributegroupstyle%2Bxml%22";
		// This query selects attribute groups by contentType rather than dc:format; when it
		// returns null, none of the steps below run and no response is written.
		Document publishedCollection = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + query);
		if(publishedCollection != null)
		{
			NodeList attributeLocations = PublishServiceUtil.xPathQuery(publishedCollection, "//*[local-name()='uri']");
			// Holds refs already added so a group id shared by several documents yields one
			// optional reference.
			Set<String> seenNodes = new HashSet<String>();
			int locationCount = attributeLocations.getLength(); 
			for(int i=0; i < locationCount; i++)
			{
				Node locationValue = attributeLocations.item(i);
				try
				{
					Document attributeDocument = pubResourceContext.getResourceDocument(PublishServiceUtil.getNodeTextContentFromNode(locationValue));
					if(attributeDocument != null)
					{
						Element groupNode = (Element)PublishServiceUtil.xPathQuery(attributeDocument, "/style:attributeGroupStyle[position()=1]").item(0);
						// The ref uses the attribute prefix plus the group id, e.g. id "priority"
						// gives "attribute:priority", matching the elements named by the attribute
						// schema.
						String nodeValue = "attribute:" + groupNode.getAttribute("id");
						if(seenNodes.contains(nodeValue) == false)
						{
							seenNodes.add(nodeValue);
							PublishServiceUtil.createElement(resourceImportSchema, attributeNode, null, "xs:element", new String[]{
									"minOccurs", "0",
									"ref", nodeValue});
						}
					}
				}
				catch(NullPointerException innerException) {PublishService.logger.error(innerException.getMessage(), innerException);}
			}

			// Obtain the Aggregation ID values for all of the current Link Types
			Document linkTypesDocument = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/linkTypes?aggregateFormat=describe");
			if(linkTypesDocument != null)
			{
				NodeList linkTypeNodes = PublishServiceUtil.xPathQuery(linkTypesDocument, "//*[local-name()='resourceLocation']");
				int linkTypeCount = linkTypeNodes.getLength();
				for(int i=0; i < linkTypeCount; i++)
				{
					Element locationValue = (Element)linkTypeNodes.item(i);
					// Only the last path segment of the link type's resource is kept as the
					// relationship name, and the same name is added under both incoming and
					// outgoing.
					String fullTitle = locationValue.getAttribute("rdf:resource");
					fullTitle = fullTitle.replaceAll(".*/", "");
					addXsSequences(resourceImportSchema, incomingNode, fullTitle);
					addXsSequences(resourceImportSchema, outgoingNode, fullTitle);
				}
			}

			// Create the schema for the "content" element
			if((pubType != PubType.RESOURCE) && (pubType != PubType.REVIEW)  && (pubType != PubType.UISKETCH))
			{
				// Types other than RESOURCE, REVIEW and UISKETCH get a content sequence of any
				// number of optional references to their own element, e.g. a glossary refers to
				// "glossary:glossary".
				Element contentSchema = PublishServiceUtil.createElementAncestry(resourceImportSchema, contentNode, null, new String[]{"xs:complexType", "xs:sequence", "xs:element"});
					contentSchema.setAttribute("minOccurs", "0");
					contentSchema.setAttribute("maxOccurs", "unbounded");

				if(pubType == PubType.USECASECONTEXT)
				{
					// if the parent document is a UseCaseContext then content is UseCaseDiagram
					contentSchema.setAttribute("ref", PubType.USECASEDIAGRAM.singular.toLowerCase() + ":" + PubType.USECASEDIAGRAM.singular.toLowerCase());
				}
				else
				{
					// if the parent document is not a UseCaseContext then the content is of the parent type
					contentSchema.setAttribute("ref", pubType.singular.toLowerCase() + ":" + pubType.singular.toLowerCase());
				}
			}

			// Create the schema for the "aggregatedContent" element
			if((pubType == PubType.UISKETCH))
			{
				// A UI sketch refers to its own element from aggregatedContent instead of content.
				Element aggregatedContentSchema = PublishServiceUtil.createElementAncestry(resourceImportSchema, aggregatedContent, null, new String[]{"xs:complexType", "xs:sequence", "xs:element"});
					aggregatedContentSchema.setAttribute("minOccurs", "0");
					aggregatedContentSchema.setAttribute("ref", pubType.singular.toLowerCase() + ":" + pubType.singular.toLowerCase());
			}
			
			// Only types with a child type describe their aggregated entries; types without one
			// leave aggregatedContent empty, apart from the UI sketch reference above.
			if(pubType.childPubType != null)
			{
				if(PubType.REVIEW == pubType)
				{
					// A review's aggregated content is a fixed sequence of optional review fields
					// and the three participant, artifact and comment lists, not repeated entries.
					Element sequenceElement = PublishServiceUtil.createElementAncestry(resourceImportSchema, aggregatedContent, null, new String[]{"xs:complexType", "xs:sequence"});
					PublishServiceUtil.createElement(resourceImportSchema, sequenceElement, null, "xs:element", new String[]{"minOccurs", "0", "ref", "review:dueDate"});
					PublishServiceUtil.createElement(resourceImportSchema, sequenceElement, null, "xs:element", new String[]{"minOccurs", "0", "ref", "review:startDate"});
					PublishServiceUtil.createElement(resourceImportSchema, sequenceElement, null, "xs:element", new String[]{"minOccurs", "0", "ref", "review:instructions"});
					PublishServiceUtil.createElement(resourceImportSchema, sequenceElement, null, "xs:element", new String[]{"minOccurs", "0", "ref", "review:state"});
					
					PublishServiceUtil.createElement(resourceImportSchema, sequenceElement, null, "xs:element", new String[]{"minOccurs", "0", "ref", "review:reviewParticipants"});
					
					PublishServiceUtil.createElement(resourceImportSchema, sequenceElement, null, "xs:element", new String[]{"minOccurs", "0", "ref", "review:reviewArtifacts"});
					
					PublishServiceUtil.createElement(resourceImportSchema, sequenceElement, null, "xs:element", new String[]{"minOccurs", "0", "ref", "review:reviewComments"});
				}
				else
				{
					// The attribute arrays line up with the element path, so the null leaves the
					// complexType bare, the first sequence gets minOccurs 0 and the inner element
					// is the repeatable aggregatedContentEntry.
					Element aggregatedContentEntry = PublishServiceUtil.createElementAncestry(resourceImportSchema, aggregatedContent, null, 
						new String[]{"xs:complexType", "xs:sequence", "xs:element", "xs:complexType", "xs:sequence"},
						new String[][]{
							null,
							{"minOccurs", "0"},
							{"minOccurs", "0", "maxOccurs", "unbounded", "name", "aggregatedContentEntry"}
						});
			
					PublishServiceUtil.createElement(resourceImportSchema, aggregatedContentEntry, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:title"});
					PublishServiceUtil.createElement(resourceImportSchema, aggregatedContentEntry, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:description"});
					PublishServiceUtil.createElement(resourceImportSchema, aggregatedContentEntry, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:identifier"});
					PublishServiceUtil.createElement(resourceImportSchema, aggregatedContentEntry, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:about"});
					PublishServiceUtil.createElement(resourceImportSchema, aggregatedContentEntry, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:format"});
					
					// Glossaries, screen flows and storyboards add a content element to each entry
					// that holds terms for a glossary and UI sketches for the other two.
					if(PubType.GLOSSARY == pubType || PubType.SCREENFLOW == pubType || PubType.STORYBOARD == pubType)
					{
						Element contentOfAggregated = PublishServiceUtil.createElement(resourceImportSchema, aggregatedContentEntry, null, "xs:element", new String[]{"minOccurs", "0", "name", "content"});
						Element _contentEntry = PublishServiceUtil.createElementAncestry(resourceImportSchema, contentOfAggregated, null, new String[]{"xs:complexType", "xs:sequence"},
							new String[][]{
								null,
								{"minOccurs", "0"}
							});
						if(PubType.GLOSSARY == pubType)
						{
							PublishServiceUtil.createElement(resourceImportSchema, _contentEntry, null, "xs:element", new String[]{"maxOccurs", "unbounded", "minOccurs", "0", "ref", "term:term"});
						}
						else
						{
							PublishServiceUtil.createElement(resourceImportSchema, _contentEntry, null, "xs:element", new String[]{"maxOccurs", "unbounded", "minOccurs", "0", "ref", "uisketch:uisketch"});
						}
					}
					
					// Use cases list actors in each entry's content, while use-case contexts and
					// diagrams list use cases and also nest a second level of aggregated entries
					// whose content lists actors.
					if(PubType._USECASE == pubType || PubType.USECASE == pubType)
					{
						Element contentOfAggregated = PublishServiceUtil.createElement(resourceImportSchema, aggregatedContentEntry, null, "xs:element", new String[]{"minOccurs", "0", "name", "content"});
						PublishServiceUtil.createElementAncestry(resourceImportSchema, contentOfAggregated, null,
							new String[]{"xs:complexType", "xs:sequence", "xs:element"},
							new String[][]{
								null,
								{"minOccurs", "0"},
								{"minOccurs", "0", "maxOccurs", "unbounded", "ref", "actor:actor"}
							});
					}
					else if(PubType.USECASECONTEXT == pubType || PubType.USECASEDIAGRAM == pubType)
					{
						Element contentOfAggregated = PublishServiceUtil.createElement(resourceImportSchema, aggregatedContentEntry, null, "xs:element", new String[]{"minOccurs", "0", "name", "content"});
						PublishServiceUtil.createElementAncestry(resourceImportSchema, contentOfAggregated, null,
							new String[]{"xs:complexType", "xs:sequence", "xs:element"},
							new String[][]{
								null,
								{"minOccurs", "0"},
								{"minOccurs", "0", "maxOccurs", "unbounded", "ref", "usecase:usecase"}
							});
						
						Element _x = PublishServiceUtil.createElement(resourceImportSchema, aggregatedContentEntry, null, "xs:element", new String[]{"minOccurs", "0", "name", "aggregatedContent"});
						_x = PublishServiceUtil.createElementAncestry(resourceImportSchema, _x, null, 
							new String[]{"xs:complexType", "xs:sequence", "xs:element", "xs:complexType", "xs:sequence"},
							new String[][]{
								null,
								{"minOccurs", "0"},
								{"minOccurs", "0", "maxOccurs", "unbounded", "name", "aggregatedContentEntry"}
							});
			
						PublishServiceUtil.createElement(resourceImportSchema, _x, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:title"});
						PublishServiceUtil.createElement(resourceImportSchema, _x, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:description"});
						PublishServiceUtil.createElement(resourceImportSchema, _x, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:identifier"});
						PublishServiceUtil.createElement(resourceImportSchema, _x, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:about"});
						PublishServiceUtil.createElement(resourceImportSchema, _x, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:format"});
						
						Element entryContent = PublishServiceUtil.createElement(resourceImportSchema, _x, null, "xs:element", new String[]{"minOccurs", "0", "name", "content"});
						PublishServiceUtil.createElementAncestry(resourceImportSchema, entryContent, null,
							new String[]{"xs:complexType", "xs:sequence", "xs:element"},
							new String[][]{
								null,
								{"minOccurs", "0"},
								{"minOccurs", "0", "maxOccurs", "unbounded", "ref", "actor:actor"}
							});
					}
				}
			}
			// Reached only when the attribute query returned a document, after all additions to
			// the template are complete.
			PublishServiceUtil.setResponse(pubResourceContext.getExecutionContext().getResponse(), resourceImportSchema);
		}
	}
	
	/**
	 * Declares the xhtml prefix on the root so the imported xhtml schema's elements can be
	 * referred to.
	 */
	private static void addResourceNamespaces(Element rootNode)
	{
		rootNode.setAttribute("xmlns:h", "http://www.w3.org/1999/xhtml");
	}

	/**
	 * Adds the attribute, rrm and xhtml imports that every generated schema needs, each pointing
	 * its schemaLocation at this service's publish/schema path.
	 */
	private static void addResourceImports(Document resourceImportSchema, Node rootNode, Node mainElementNode)
	{
		PublishServiceUtil.createElement(resourceImportSchema, rootNode, mainElementNode, "xs:import", new String[]{
			"namespace", "http://galbenia.net/xmlns/alm/rm/attribute/v0.1",
			"schemaLocation", Config.getInstance().getRDMFrontSideURL() + "/publish/schema/attribute"});
		PublishServiceUtil.createElement(resourceImportSchema, rootNode, mainElementNode, "xs:import", new String[]{
			"namespace", "http://www.ibm.com/xmlns/rrm/1.0/",
			"schemaLocation", Config.getInstance().getRDMFrontSideURL() + "/publish/schema/rrm"});
		PublishServiceUtil.createElement(resourceImportSchema, rootNode, mainElementNode, "xs:import", new String[]{
			"namespace", "http://www.w3.org/1999/xhtml",
			"schemaLocation", Config.getInstance().getRDMFrontSideURL() + "/publish/schema/xhtml"});
	}

	/**
	 * Declares a prefix named after the data source with a matching namespace, e.g. "review" gets
	 * prefix "review"; the RESOURCE type gets none.
	 */
	private static void addDataSourceNamespaces(Element rootNode, String dataSourceName)
	{
		String lowercaseDataSourceName = dataSourceName.toLowerCase();
		// The check lowercases again, so the result does not depend on the caller's casing.
		if(dataSourceName.toLowerCase().compareTo(PubType.RESOURCE.singular.toLowerCase()) != 0)
			rootNode.setAttribute("xmlns:" + lowercaseDataSourceName, "http://galbenia.net/xmlns/alm/rm/" + lowercaseDataSourceName + "/v0.1");
	}

	/**
	 * Imports the data source's schema from the publish/schema path under the same namespace that
	 * addDataSourceNamespaces declares.
	 */
	private static void addDataSourceImports(Document resourceImportSchema, Node rootNode, Node mainElementNode, String dataSourceName)
	{
		String lowercaseDataSourceName = dataSourceName.toLowerCase();
		// Both RESOURCE and COLLECTION are skipped here, so a collection gets a namespace
		// declaration but no import.
		if(lowercaseDataSourceName.compareTo(PubType.RESOURCE.singular.toLowerCase()) != 0 && lowercaseDataSourceName.compareTo(PubType.COLLECTION.singular.toLowerCase()) != 0)
		{
			PublishServiceUtil.createElement(resourceImportSchema, rootNode, mainElementNode, "xs:import", new String[]{
				"namespace", "http://galbenia.net/xmlns/alm/rm/" + dataSourceName.toLowerCase() + "/v0.1",
				"schemaLocation", Config.getInstance().getRDMFrontSideURL() + "/publish/schema/" + dataSourceName.toLowerCase()});
		}
	}

	/**
	 * Adds one repeatable relationship element whose sequence holds optional title, relation,
	 * alternative and about references, plus an optional string attribute called type.
	 */
	private static final void addXsSequences(Document linkTypeDOM, Node relationshipNode, String fullTitle)
	{
		// Create and populate the schema for the specified Relationship element
		Element xsElement = PublishServiceUtil.createElementAncestry(linkTypeDOM, relationshipNode, null, 
			new String[]{"xs:element", "xs:complexType", "xs:sequence"},
			new String[][]{
				{"minOccurs", "0", "maxOccurs", "unbounded", "name", fullTitle.replaceAll(" ", "")}
			});
		PublishServiceUtil.createElement(linkTypeDOM, xsElement, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:title"});
		PublishServiceUtil.createElement(linkTypeDOM, xsElement, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:relation"});
		PublishServiceUtil.createElement(linkTypeDOM, xsElement, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:alternative"});
		PublishServiceUtil.createElement(linkTypeDOM, xsElement, null, "xs:element", new String[]{"minOccurs", "0", "ref", "rrm:about"});
		// The returned node is the sequence, so its parent is the complexType and the type
		// attribute sits beside the sequence rather than inside it.
		PublishServiceUtil.createElement(linkTypeDOM, xsElement.getParentNode(), null, "xs:attribute", new String[]{"name", "type", "type", "xs:string", "use", "optional"});
	}
}
