/*
 * Serves XML Schema documents for the publish service, either from a stored template or by
 * building one in a DOM. getStaticSchema matches the end of the request URI against each PubType
 * singular and passes the match to loadSchema, which fetches the template over HTTP, replaces the
 * front-side URL token and writes the result. getDynamicSchema takes the last URI segment and
 * routes it to generateAttributeSchema, to a static template, or to generateSchema. generateSchema
 * loads the resource template and lets _generateSchema add namespaces, imports, attribute refs,
 * link-type elements and content models before writing the DOM. Both generators fetch object types
 * through the multi-fetch service with the project URL as owning context, and write nothing when
 * that fetch returns null.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only static methods and one static helper type, so no state carries over between requests
 * and each call builds its output from scratch.
 */
public class PubSchemas {

	/**
	 * Lowercases the whole URI so the match ignores case, then tests PubType values in declaration
	 * order; the first type for which "/" plus its singular ends the URI wins, so ".../schema/Foo"
	 * selects a type whose singular is "foo" in any case. The leading slash stops a singular that
	 * is only the tail of the last segment from matching. When no type matches, nothing is written
	 * to the response.
	 */
	public static final void getStaticSchema(PubResourceContext _pubResourceContext, String _pubRequestURI, String _projectURL) throws Exception {
		_pubRequestURI = _pubRequestURI.toLowerCase();
		
		for (PubType pubType : PubType.values()) {
			String singular = "/" + pubType.singular.toLowerCase();
			if (_pubRequestURI.endsWith(singular)) {
				loadSchema(_pubResourceContext, pubType);
				break;
			}
		}
	}
	
	/**
	 * Loads the schema file for the given pub type and writes the response
	 * @param _pubResourceContext
	 * @param _pubType
	 */
	private static final void loadSchema(PubResourceContext _pubResourceContext, PubType _pubType) throws Exception {
		String fileContent = null;
		
		IHttpClientWrapperService httpClientWrapperService = _pubResourceContext.getExecutionContext().getService(IHttpClientWrapperService.class);
				
		// The template is fetched from the publish service's templateLibrary under the front-side
		// URL, with the file name taken from the PubType and the current request passed along with
		// the call.
		HttpResponse httpResponse = httpClientWrapperService.getResource(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Publish.getName() + "/templateLibrary/" + _pubType.fileName,
																		 _pubResourceContext.getExecutionContext().getRequest());
		
		try {
			// The body is read fully into a string, then every __FRONTSIDE_SERVER_URL__ token
			// becomes the front-side URL plus "/publish", so references inside the template point
			// back at this server's publish path. replaceAll treats the token as a regular
			// expression, but it contains no special characters, so it matches literally.
			fileContent = StreamUtil.inputStreamToString(httpResponse.getEntity().getContent());
			PublishServiceUtil.setResponse(_pubResourceContext.getExecutionContext().getResponse(), fileContent.replaceAll("__FRONTSIDE_SERVER_URL__", Config.getInstance().getRDMFrontSideURL() + "/publish"));
		} finally {
		
			// Runs whether reading or writing succeeds or throws, so once the fetch has returned,
			// its response is handed back to the wrapper service.
			httpClientWrapperService.finalizeResponse(httpResponse);
		}
	}
	
	/**
	 * Generates the schema for the data source named by the last segment of the request URI
	 * and writes the response
	 * @param _pubResourceContext
	 * @param _pubRequestURI
	 * @param _projectURL
	 */
	public static final void getDynamicSchema(PubResourceContext _pubResourceContext, String _pubRequestURI, String _projectURL) throws Exception {
		// The greedy pattern strips everything up to and including the last slash, so
		// "/publish/schema/Foos" becomes "foos"; a URI with no slash is only lowercased.
		_pubRequestURI = _pubRequestURI.toLowerCase().replaceAll(".*/", "");
		// compareTo(...) == 0 is plain string equality here. Only the attribute schema is keyed by
		// a singular name; every other branch compares against plural names. The use-case context
		// plural generates the USECASEDIAGRAM schema and the _USECASE plural generates the USECASE
		// schema, so in those two cases the requested and generated types differ.
		if (_pubRequestURI.compareTo(PubType.ATTRIBUTE.singular.toLowerCase()) == 0) {
			generateAttributeSchema(_pubResourceContext, _projectURL);
		} else if (_pubRequestURI.compareTo(PubType.USECASECONTEXT.plural.toLowerCase()) == 0) {
			generateSchema(_pubResourceContext, PubType.USECASEDIAGRAM, _projectURL);
		} else if (_pubRequestURI.compareTo(PubType._USECASE.plural.toLowerCase()) == 0) {
			generateSchema(_pubResourceContext, PubType.USECASE, _projectURL);
		} else if (_pubRequestURI.compareTo(PubType.LINKTYPE.plural.toLowerCase()) == 0) {
			// Link types and RMREQPRO come from stored templates: a path of "/" plus the singular
			// is rebuilt so that getStaticSchema's suffix test can select the template file.
			getStaticSchema(_pubResourceContext, "/" + PubType.LINKTYPE.singular, _projectURL);
		} else if (_pubRequestURI.compareTo(PubType.RMREQPRO.plural.toLowerCase()) == 0) {
			getStaticSchema(_pubResourceContext, "/" + PubType.RMREQPRO.singular, _projectURL);
		} else {
			// Fallback: the first PubType in declaration order whose plural equals the segment is
			// generated; an unknown segment writes no response.
			for (PubType pubType : PubType.values()) {
				if (_pubRequestURI.compareTo(pubType.plural.toLowerCase()) == 0) {
					generateSchema(_pubResourceContext, pubType, _projectURL);
					break;
				}
			}
		}
	}

	/**
	 * Builds a standalone schema in which each distinct object type URI becomes a global
	 * xs:element with a label annotation and a sequence of optional, string-typed attribute
	 * elements.
	 */
	private static void generateAttributeSchema(PubResourceContext _pubResourceContext, String _projectURL) throws Exception  {
		// Get the object types and their attributes
		final String queryString = "query=type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectType>";
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();

		// The project URL travels in the owning-context request header of the multi-fetch query.
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", _projectURL);

		String queryURL     = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.MultiFetch.getName();
		// The final flag is true here but false in _generateSchema. The map's keys are only used
		// to look up values; the loop works from each value's URI, name and attributes.
		Map<String, PubResourceContext.PubObjectTypes> urisObjectTypes = _pubResourceContext.getPostResources(queryURL, queryString,
																  "Get Attribute Types", requestHeaderAttributes, true);

		// A null result means no response is written; an empty map still yields an xs:schema with
		// no elements.
		if (urisObjectTypes != null) {
			// add namespaces
			Document dom = PublishServiceUtil.loadDOMInputStream(null);
			// The attribute array is flat name/value pairs. tns and targetNamespace share the
			// attribute namespace that addResourceImports imports into generated resource schemas,
			// so the "attribute:" refs added in _generateSchema name elements defined here.
			Element xsSchema = PublishServiceUtil.createElement(dom, dom, null, "xs:schema", new String[]{"xmlns:tns", "http://galbenia.net/xmlns/alm/rm/attribute/v0.1",
																										   "attributeFormDefault", "unqualified", "elementFormDefault", "qualified", 
																										   "targetNamespace", "http://galbenia.net/xmlns/alm/rm/attribute/v0.1",
																										   "xmlns:xs", "http://www.w3.org/2001/XMLSchema"});
			// Keyed by object type URI: when two object types share a URI they share one
			// xs:element, and their attributes merge into its sequence.
			Map<String, XsElementMapEntry> xsElementMap = new HashMap<String, XsElementMapEntry>();
			
			// add attribute elements to result XML
			for (String objectTypeKey : urisObjectTypes.keySet()) {
				PubResourceContext.PubObjectTypes objectType = urisObjectTypes.get(objectTypeKey);
				
				// A NullPointerException while handling one object type is logged and the loop
				// moves on; any elements created for that type before the failure stay in the DOM.
				try {
					String xsElementName = objectType.getUri();
					XsElementMapEntry xsElementMapEntry;
					
					if (!xsElementMap.containsKey(xsElementName)) {
						Element xsElement = PublishServiceUtil.createElement(dom, xsSchema, null, "xs:element", "name", xsElementName);
						// createElementAncestry nests the named elements in order, and the
						// innermost one it returns is the label that takes the object type's name.
						Element label = PublishServiceUtil.createElementAncestry(dom, xsElement, null, new String[] {"xs:annotation", "xs:appinfo", "label"});
						label.setTextContent(objectType.getName());
						// The xs:sequence is kept in the map entry so that attributes from later
						// object types with the same URI are appended to it.
						Element xsSequence = PublishServiceUtil.createElementAncestry(dom, xsElement, null, new String[] {"xs:complexType", "xs:sequence"});
						xsElementMapEntry = new XsElementMapEntry(xsSequence);
						xsElementMap.put(xsElementName, xsElementMapEntry);
					} else {
						xsElementMapEntry = xsElementMap.get(xsElementName);
					}
					
					// Passing "string" types every attribute as xs:string; the callee looks up
					// each attribute's own type only when given a null or empty type.
					getAttributeSchemaAddElementNodes(dom, xsElementMapEntry, "string", objectType.getAttributes());
				} catch (NullPointerException npe) {
					PublishService.logger.error(npe.getMessage(), npe);
				}
			}

			// The whole DOM is written once, after every object type has been processed.
			PublishServiceUtil.setResponse(_pubResourceContext.getExecutionContext().getResponse(), dom);
		}
	
	}
	
	/**
	 * Appends one optional xs:element per attribute to the entry's sequence and skips names the
	 * sequence already holds.
	 */
	private static void getAttributeSchemaAddElementNodes(Document _targetDOM, XsElementMapEntry _xsElementMapEntry,
														  String _type, Map<String, PubResourceContext.PubAttributeDefinition> _attributes) {
		// nodeType starts as the caller's type and is replaced per attribute only when that type
		// is null or empty.
		String nodeType = _type;
		
		for (String attribDefKey : _attributes.keySet()) {
			PubResourceContext.PubAttributeDefinition attribDef = _attributes.get(attribDefKey);
			
			// Get the attribute type (xs:string, etc.)
			if (_type == null || _type.length() == 0) {
				nodeType = attribDef.getType();
				// "uri" is mapped because XML Schema's built-in type is anyURI; any other type
				// string is prefixed as given, so "date" becomes xs:date.
				if (nodeType.compareTo("uri") == 0) {
					nodeType = "anyURI";
				}
			}
			
			String xsElementName = attribDef.getUri();
			String xsElementType = "xs:" + nodeType;
			
			// The contained-name set prevents duplicates. For example, two object types sharing a
			// URI that both carry the same attribute yield one element, labelled with the label
			// seen first.
			if (!_xsElementMapEntry.hasContainedXsElement(xsElementName)) {
				_xsElementMapEntry.addContainedXsElement(xsElementName);
				
				// The single attribute row applies to the outermost xs:element (minOccurs 0, name,
				// type); the annotation, appinfo and label below it get none, and the returned
				// label receives the attribute's label text.
				Element label = PublishServiceUtil.createElementAncestry(_targetDOM, _xsElementMapEntry.getXsSequence(),  null, new String[] { "xs:element", "xs:annotation", "xs:appinfo", "label"},
																   		 new String[][] {{"minOccurs", "0", "name", xsElementName, "type", xsElementType}});
				label.setTextContent(attribDef.getLabel());
			}
		}
	}
	
	/**
	 * Pairs a type's xs:sequence with the set of attribute URIs already placed in it; the set only
	 * grows and is used only for membership checks.
	 */
	private static class XsElementMapEntry {
		private Element xsSequence;
		private Set<String> containedXsElements;
		
		public XsElementMapEntry(Element _xsSequence) {
			xsSequence = _xsSequence;
			containedXsElements = new HashSet<String>();
		}
		
		public Element getXsSequence() {
			return xsSequence;
		}
		
		public void addContainedXsElement(String _name) {
			containedXsElements.add(_name);
		}
		
		public boolean hasContainedXsElement(String _name) {
			return containedXsElements.contains(_name);
		}
	}
	
	/**
	 * Whatever type is requested, generation starts from the RESOURCE template document, which
	 * _generateSchema then specializes for the type.
	 */
	private static void generateSchema(PubResourceContext _pubResourceContext, PubType _pubType, String _projectURL) throws Exception {
		Document dom = _pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/" +
															   RRCConstants.Service.Publish.getName() + "/templateLibrary/" +
															   PubType.RESOURCE.fileName);		
        
        // Find the specific nodes that we will insert new things into
        Node xsSchema  = PublishServiceUtil.xPathQuery(dom, "//*[local-name()='schema']").item(0);
        // local-name() matches regardless of the prefix the template uses; only the first schema
        // and the first element node are taken, and item(0) is null when there is none.
        Node xsElement = PublishServiceUtil.xPathQuery(dom, "//*[local-name()='element']").item(0);
        
        // Do the generation of the schemas
        _generateSchema(_pubResourceContext, _pubType, dom, xsSchema, xsElement, _projectURL);
	}
	
	/**
	 * Generate the schema for the specified pub type.
	 * @param _pubResourceContext
	 * @param _pubType
	 * @param _dom
	 * @param _xsSchema
	 * @param _xsElement
	 * @throws Exception
	 */
	private static void _generateSchema(PubResourceContext _pubResourceContext, PubType _pubType, Document _dom,
									    Node _xsSchema, Node _xsElement, String _projectURL) throws Exception {
		
		// Build up the xmlns namespaces / xs:imports
        addResourceNamespaces((Element)_xsSchema);                  addResourceImports(_dom, _xsSchema, _xsElement);
        // The data source's own namespace and import follow, keyed by its lowercased singular, so
        // content refs such as "foo:foo" added later use a declared prefix.
        addDataSourceNamespaces((Element)_xsSchema, _pubType.singular.toLowerCase());
        addDataSourceImports(_dom, _xsSchema, _xsElement, _pubType.singular.toLowerCase());
        // The for has no update clause; each branch advances childPubType itself, and without that
        // the loop would not end. For REVIEW the chain's members are not declared; the
        // participant, artifact and comment sources are declared on each pass instead, and
        // setAttribute overwrites the repeated xmlns attributes.
        for (PubType childPubType = _pubType.childPubType; childPubType != null;) {
        	if (PubType.REVIEW == _pubType) {
                addDataSourceNamespaces((Element)_xsSchema, PubType.REVIEWPARTICIPANT.singular.toLowerCase());
                addDataSourceImports(_dom, _xsSchema, _xsElement, PubType.REVIEWPARTICIPANT.singular.toLowerCase());
                addDataSourceNamespaces((Element)_xsSchema, PubType.REVIEWARTIFACT.singular.toLowerCase());
                addDataSourceImports(_dom, _xsSchema, _xsElement, PubType.REVIEWARTIFACT.singular.toLowerCase());
                addDataSourceNamespaces((Element)_xsSchema, PubType.REVIEWCOMMENT.singular.toLowerCase());
                addDataSourceImports(_dom, _xsSchema, _xsElement, PubType.REVIEWCOMMENT.singular.toLowerCase());
                
                childPubType = childPubType.childPubType;
        	} else {
                addDataSourceNamespaces((Element)_xsSchema, childPubType.singular.toLowerCase());
                addDataSourceImports(_dom, _xsSchema, _xsElement, childPubType.singular.toLowerCase());
                
                childPubType = childPubType.childPubType;
        	}
        }
        
        // Remove the placeholders, remembering their parents as insertion points
        Node placeholder1 = PublishServiceUtil.xPathQuery(_dom, "//*[local-name()='placeholder1']").item(0);
        // placeholder1 is optional; without it parent1 stays null and the attribute-ref step below
        // is skipped.
        Node parent1 = null;
        if (placeholder1 != null) {
        	parent1 = placeholder1.getParentNode();
        	parent1.removeChild(placeholder1);
        }
        
        // placeholder2 has no null check, so the template must contain it; its parent, incoming,
        // receives every link-type element.
        Node placeholder2  = PublishServiceUtil.xPathQuery(_dom, "//*[local-name()='placeholder2']").item(0);
        Node incoming      = placeholder2.getParentNode();
        incoming.removeChild(placeholder2);

        // Find the content / aggregatedContent elements
        Node content           = PublishServiceUtil.xPathQuery(_dom, "//*[local-name()='element'][@name='content']").item(0);
        // Both lookups match on the name attribute and give null when the template lacks them;
        // they are written to only by the content-model branches below.
        Node aggregatedContent = PublishServiceUtil.xPathQuery(_dom, "//*[local-name()='element'][@name='aggregatedContent']").item(0);

        // Add attribute element ref entries for this resource type
        final String queryString =
            "query=type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectType>";

		// Same owning-context header and multi-fetch URL as generateAttributeSchema, but false is
		// passed as the last argument.
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();		
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", _projectURL);

        String queryURL     = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.MultiFetch.getName();
        
        Map<String, PubResourceContext.PubObjectTypes> urisObjectTypes = _pubResourceContext.getPostResources(queryURL, queryString,
        																				   "Get Attribute Types", requestHeaderAttributes, false);
        // Everything up to setResponse sits inside this check, so a null or empty object-type map
        // means no schema is written at all.
        if (urisObjectTypes != null && urisObjectTypes.size() > 0) {
            if (placeholder1 != null) {
            	// Each object type adds one optional ref, "attribute:" plus its URI, which names
            	// the element generateAttributeSchema emits for that type; the set drops repeats
            	// when types share a URI.
            	Set<String> xsElementSet = new HashSet<String>();
                for (String urisObjectTypeKey : urisObjectTypes.keySet()) {
                	
                	PubResourceContext.PubObjectTypes objectType = urisObjectTypes.get(urisObjectTypeKey);
                	
                	try {
                		String xsElementRef = "attribute:" + objectType.getUri();
                		
                		if (!xsElementSet.contains(xsElementRef)) {
                			xsElementSet.add(xsElementRef);                			
                			
                			PublishServiceUtil.createElement(_dom, parent1, null, "xs:element", new String[] {"minOccurs", "0", "ref", xsElementRef});
                		}
                	} catch (NullPointerException npe) {
                		// As in generateAttributeSchema, a failing object type is logged and
                		// skipped.
                		PublishService.logger.error(npe.getMessage(), npe);
                	}
                }                
            }

	        // Add link type elements / complexTypes
	        for (RRMType.WellKnownLinkType wellKnown : RRMType.WellKnownLinkType.values()) {
	        	// Each well-known link type, then each OSLC link type, gets an element named by
	        	// its enum constant, appended under incoming in enum order.
	        	addXsSequences(_dom, incoming, wellKnown.name());
	        }
	        
	        // OSLC well known forward link types
	        for (OSLCLinkType wellKnownOSLC : OSLCLinkType.values()) {
				addXsSequences(_dom, incoming, wellKnownOSLC.name());
	        }

	        // Add: content schema
	        if ( _pubType != PubType.RESOURCE && _pubType != PubType.REVIEW &&
	        	 _pubType != PubType.UISKETCH && _pubType != PubType.COLLECTION) {
			    Element contentXsElementDescendant = PublishServiceUtil.createElementAncestry(_dom, content, null, new String[] { "xs:complexType", "xs:sequence", "xs:element"} );
			    contentXsElementDescendant.setAttribute("minOccurs", "0");
			    contentXsElementDescendant.setAttribute("maxOccurs", "unbounded");
			    
			    if (_pubType == PubType.USECASECONTEXT) {
				    // USECASECONTEXT refers to the use-case diagram element instead of its own
				    // name.
				    contentXsElementDescendant.setAttribute("ref", PubType.USECASEDIAGRAM.singular.toLowerCase() + ":" + PubType.USECASEDIAGRAM.singular.toLowerCase());
			    } else {
				    contentXsElementDescendant.setAttribute("ref", _pubType.singular.toLowerCase() + ":" + _pubType.singular.toLowerCase());	
			    }
	        }  

	        // Add: aggregatedContent schema
	        if (_pubType == PubType.UISKETCH) {
			    // For UISKETCH, its own element is referenced from aggregatedContent instead of
			    // content.
			    Element aggregatedContentXsElementDescendant = PublishServiceUtil.createElementAncestry(_dom, aggregatedContent, null, new String[] { "xs:complexType", "xs:sequence", "xs:element" } );
			    aggregatedContentXsElementDescendant.setAttribute("minOccurs", "0");
			    aggregatedContentXsElementDescendant.setAttribute("ref", _pubType.singular.toLowerCase() + ":" + _pubType.singular.toLowerCase());	
	        }
	        
	        // Only types with a child get an aggregatedContent model: review lists its own fields,
	        // resource refers to history, and the rest get repeating entries.
	        if (_pubType.childPubType != null) {
	        	if (PubType.REVIEW == _pubType) {
	        	    Element xsSequence = PublishServiceUtil.createElementAncestry(_dom, aggregatedContent, null, new String[] {"xs:complexType", "xs:sequence"});
	        	    PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
	        	 																   						  "ref", "review:dueDate"});
	        	    PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
	        	 																   						  "ref", "review:startDate"});
	        	    PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
			 																   						  "ref", "review:instructions"});
	        	    PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
			 																   						  "ref", "review:state"});
	        		PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
			 																   						  "ref", "review:reviewParticipants"});
	        		PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
			 																   						  "ref", "review:reviewArtifacts"});
	        		PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
			 																   						  "ref", "review:reviewComments"});
	        	} else if (PubType.RESOURCE == _pubType) {
	        	    Element xsSequence = PublishServiceUtil.createElementAncestry(_dom, aggregatedContent, null, new String[] {"xs:complexType", "xs:sequence"});
		        	// The history prefix is the one addDataSourceNamespaces declares when it is
		        	// given the resource name.
		        	PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
		        																						"ref", "history:history"});
	        	} else {
	        	    // Five names and three attribute rows: the outer complexType gets none, the
	        	    // sequence gets minOccurs 0, and the repeating element is named
	        	    // aggregatedContentEntry. The inner complexType and sequence get none, and
	        	    // that inner xs:sequence is returned, so each entry's fields go into it.
	        	    Element xsSequence = PublishServiceUtil.createElementAncestry(_dom, aggregatedContent, null, new String[] {"xs:complexType", "xs:sequence", "xs:element", "xs:complexType", "xs:sequence"},
	        	    																							  new String[][] { null, {"minOccurs", "0"}, {"minOccurs", "0", "maxOccurs", "unbounded", "name", "aggregatedContentEntry"}});
	        	    PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
	        	 																   						  "ref", "rrm:title"});
	        	    PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
			 																   						  "ref", "rrm:description"});
	        		PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
			 																   						  "ref", "rrm:identifier"});
	        		PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
			 																   						  "ref", "rrm:about"});
	        		PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
	        			 																   						  "ref", "rrm:format"});
	        			
	        		
	        		// Special case for ScreenFlow / Story Board:
	        		// Add aggregated content: uisketch entry
		        	if (PubType.SCREENFLOW == _pubType || PubType.STORYBOARD == _pubType) {
		        		// Adds a content element inside each aggregatedContentEntry whose optional
		        		// sequence holds any number of UI sketch refs.
		        		Element aggregatedContentEntry = PublishServiceUtil.createElement(_dom, xsSequence, null,
		        																		  "xs:element", new String[] {"minOccurs", "0",
																																						  "name", "content"});
		        		
		        		Element xsElement2 = PublishServiceUtil.createElementAncestry(_dom, aggregatedContentEntry, null, new String[] {"xs:complexType", "xs:sequence"},
		        																					 new String[][] { null, {"minOccurs", "0"}});	        		
			      		PublishServiceUtil.createElement(_dom, xsElement2, null, "xs:element", new String[]{"maxOccurs", "unbounded", "minOccurs", "0",
			     																													"ref", "uisketch:uisketch"});
		        	}
		        	
	        		// Special case for Usecase / Usecase context
		        	if (PubType._USECASE == _pubType || PubType.USECASE == _pubType) {
	            		Element aggregatedContentEntry = PublishServiceUtil.createElement(_dom, xsSequence, null,
	            																		  "xs:element", new String[] {"minOccurs", "0",
	                																												  "name", "content"});
	            		
	            		PublishServiceUtil.createElementAncestry(_dom, aggregatedContentEntry, null, new String[] {"xs:complexType", "xs:sequence",
						    															  												  "xs:element"},
					    																									 	new String[][] { null, {"minOccurs", "0"}, {"minOccurs", "0", "maxOccurs", "unbounded", "ref", "actor:actor" }});	        		
		        	} else if (PubType.USECASECONTEXT == _pubType || PubType.USECASEDIAGRAM == _pubType) {
		        		Element aggregatedContentEntry = PublishServiceUtil.createElement(_dom, xsSequence, null,
		        																		  "xs:element", new String[] {"minOccurs", "0",
																																						  "name", "content"});
			      		PublishServiceUtil.createElementAncestry(_dom, aggregatedContentEntry, null, new String[] {"xs:complexType", "xs:sequence",
		    															  												   					   "xs:element"},
	   																									 new String[][] {null, {"minOccurs", "0"}, {"minOccurs", "0", "maxOccurs", "unbounded", "ref", "usecase:usecase"}});
            			// Context and diagram entries also get an aggregatedContent element with
            			// no type.
            			PublishServiceUtil.createElement(_dom, xsSequence, null, "xs:element", new String[]{"minOccurs", "0", "name", "aggregatedContent"});
		        	}
	        	}
	        }
	        
	        // The finished DOM is written only on this path, after all sections have been added.
	        PublishServiceUtil.setResponse(_pubResourceContext.getExecutionContext().getResponse(), _dom);
		}
	}
	
	/**
	 * Add the 'well known' appinfo / ref namespaces to the schema DOM
	 */
	private static void addResourceNamespaces(Element _xsSchema) {	
		// Only binds the h prefix to the XHTML namespace; the matching import comes from
		// addResourceImports.
		_xsSchema.setAttribute("xmlns:h", "http://www.w3.org/1999/xhtml");
	}
	
	/**
	 * Add the imports / namespaces for the 'well known' appinfo / ref namespaces
	 * @param _dom
	 * @param _xsSchema
	 * @param _xsElement
	 */
	private static void addResourceImports(Document _dom, Node _xsSchema, Node _xsElement) {
	    // Each import takes its schemaLocation from the front-side URL plus a /publish/schema/
	    // path, so the attribute, rrm and XHTML definitions are fetched back through the publish
	    // service.
	    PublishServiceUtil.createElement(_dom, _xsSchema, _xsElement, "xs:import", new String[]{"namespace", "http://galbenia.net/xmlns/alm/rm/attribute/v0.1",
																						  "schemaLocation", Config.getInstance().getRDMFrontSideURL() + 
																							"/publish/schema/attribute"});
	    PublishServiceUtil.createElement(_dom, _xsSchema, _xsElement, "xs:import", new String[]{"namespace", "http://www.ibm.com/xmlns/rrm/1.0/",
			  																					  "schemaLocation", Config.getInstance().getRDMFrontSideURL() + 
			  																						"/publish/schema/rrm"});
	    PublishServiceUtil.createElement(_dom, _xsSchema, _xsElement, "xs:import", new String[]{"namespace", "http://www.w3.org/1999/xhtml",
																	  "schemaLocation", Config.getInstance().getRDMFrontSideURL() + 
																		"/publish/schema/xhtml"});
	}

	/**
	 * Add the xmlns namespace XML attribute to xs:schema for the specified data source
	 * @param _xsSchema
	 * @param _dataSourceName
	 */
	private static void addDataSourceNamespaces(Element _xsSchema, String _dataSourceName) {
		// RESOURCE is the exception: instead of a prefix of its own it declares history, which the
		// resource ref "history:history" relies on. Any other name, such as "Foo", becomes prefix
		// foo, bound to a namespace built from the lowercased name plus a version segment.
		String dataSourceName = _dataSourceName.toLowerCase();
		if (_dataSourceName.toLowerCase().compareTo(PubType.RESOURCE.singular.toLowerCase()) != 0) {
			_xsSchema.setAttribute("xmlns:" + dataSourceName, "http://galbenia.net/xmlns/alm/rm/" + dataSourceName + "/v0.1");
		} else {
			_xsSchema.setAttribute("xmlns:history","http://galbenia.net/xmlns/alm/rm/history/v0.1");			
		}
	}
	
	/**
	 * Add the import that ties the data source namespace (created via addDataSourceNamespaces call)
	 * with the URL generating the data source schema
	 * @param _dom
	 * @param _xsSchema
	 * @param _xsElement
	 * @param _dataSourceName
	 */
	private static void addDataSourceImports(Document _dom, Node _xsSchema, Node _xsElement, String _dataSourceName) {
		String dataSourceName = _dataSourceName.toLowerCase();
		// RESOURCE and COLLECTION get a namespace but no import; every other source imports its
		// namespace from the front-side URL plus "/publish/schema/" and the lowercased name, so
		// "Foo" loads from ".../publish/schema/foo".
		if ( dataSourceName.compareTo(PubType.RESOURCE.singular.toLowerCase()) != 0 && dataSourceName.compareTo(PubType.COLLECTION.singular.toLowerCase()) != 0) {
		    PublishServiceUtil.createElement(_dom, _xsSchema, _xsElement, "xs:import", new String[]{"namespace", "http://galbenia.net/xmlns/alm/rm/" +
																  dataSourceName + "/v0.1",
																  "schemaLocation", Config.getInstance().getRDMFrontSideURL() + "/publish/schema/" + 
																  _dataSourceName.toLowerCase()});
		}
	}
	
	/**
	 * Add the element / complexType for the named link type to the specified
	 * XS DOM node
	 */
	private static final void addXsSequences(Document _linkTypeDOM, Node _elementSequence, String _xsSequenceName) {
	    // Builds one optional, repeating link element under the given parent, named by the link
	    // type with spaces removed, whose complexType holds the sequence below followed by a type
	    // attribute.
	    Element xsElement = PublishServiceUtil.createElementAncestry(_linkTypeDOM, _elementSequence, null, new String[] {"xs:element", "xs:complexType"},
	    																			 new String[][] { {"minOccurs", "0", "maxOccurs", "unbounded", "name", _xsSequenceName.replaceAll(" ", "")}});
	    Element xsSequence = PublishServiceUtil.createElement(_linkTypeDOM, xsElement, null, "xs:sequence", null);
	    
	    // rrm:title has no minOccurs, so it keeps the XML Schema default of one and is the only
	    // required child; the other children are optional.
	    PublishServiceUtil.createElement(_linkTypeDOM, xsSequence, null, "xs:element", new String[]{"ref", "rrm:title"});
        PublishServiceUtil.createElement(_linkTypeDOM, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
        																	  						  "ref", "ds:linkType"});
        PublishServiceUtil.createElement(_linkTypeDOM, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
        																	  						  "ref", "ds:isParentLink"});
        PublishServiceUtil.createElement(_linkTypeDOM, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
        																	 						  "ref", "rrm:relation"});
        PublishServiceUtil.createElement(_linkTypeDOM, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
        																	 						  "ref", "rrm:alternative"});
        PublishServiceUtil.createElement(_linkTypeDOM, xsSequence, null, "xs:element", new String[]{"minOccurs", "0",
        																	 						  "ref", "rrm:identifier"});
        
        // The nested content element wraps an unbounded choice, so a link's content may hold
        // title, identifier, format, description and artifactFormat entries in any order and
        // number.
        Element xsLinkContent = PublishServiceUtil.createElementAncestry(_linkTypeDOM, xsSequence, null, new String[] {"xs:element", "xs:complexType"},
				 																			 new String[][] { {"minOccurs", "0", "name", "content"}});
        Element xsSequenceLinkContent = PublishServiceUtil.createElement(_linkTypeDOM, xsLinkContent, null, "xs:sequence", null);
        
        Element xsChoiceLinkContent = PublishServiceUtil.createElement(_linkTypeDOM, xsSequenceLinkContent, null, "xs:choice", new String[]{"maxOccurs", "unbounded"});
        PublishServiceUtil.createElement(_linkTypeDOM, xsChoiceLinkContent, null, "xs:element", new String[]{"minOccurs", "0",
        																	 												  "ref", "rrm:title"});
        PublishServiceUtil.createElement(_linkTypeDOM, xsChoiceLinkContent, null, "xs:element", new String[]{"minOccurs", "0",
																								              "ref", "rrm:identifier"});
        PublishServiceUtil.createElement(_linkTypeDOM, xsChoiceLinkContent, null, "xs:element", new String[]{"minOccurs", "0",
																								              "ref", "rrm:format"});
        PublishServiceUtil.createElement(_linkTypeDOM, xsChoiceLinkContent, null, "xs:element", new String[]{"minOccurs", "0",
																								              "ref", "rrm:description"});
        PublishServiceUtil.createElement(_linkTypeDOM, xsChoiceLinkContent, null, "xs:element", new String[]{"minOccurs", "0",
	 																								          "name", "artifactFormat",
	 																								          "type", "xs:string"});
        // The xs:attribute is added to the complexType after its sequence; XML Schema requires
        // attribute declarations to follow the content model, so this call must stay last.
        PublishServiceUtil.createElement(_linkTypeDOM, xsElement, null, "xs:attribute", new String[]{"name", "type",
		  																					             "type", "xs:string",
		  																					             "use", "optional"});
	}
}
