package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.sync.internal.RqAttrGroupHandler.RRCDataType;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  RqRequirementHandler
 *    handles requirement related activities
 */
public class RqRequirementHandler extends RqHandlerBase {
	private static Log logger = LogFactory.getLog(RqRequirementHandler.class);
	
	private String uri;
	private String uriProject;
    private RqTLog tLog;
    private RqSyncConnection connection;

    /**
     * Constructor
     */
	public RqRequirementHandler( IInternalServiceProvider serviceProvider, RqSyncConnection connection, RqTLog tLog ){
		super( serviceProvider );
        this.tLog = tLog;
        this.connection = connection;
        
		// Both base URLs end in "/", so ids can be appended directly.
		uri = RqUtils.getFrontsideServerURL() + "/" + RRCConstants.Service.Resources.getName() + "/";
		uriProject = RqUtils.getJFSProjectAreasURL() + "/";
	}
	
	/**
	 * updates the requirement in the repository
	 * @param project [in] The RqProject
	 * @param transType [in] The RqTransactionType
	 * @return HttpResponse The response
	 */
	public HttpResponse doTransaction(RqProject project, RqTransactionType transType) throws Exception {
		HttpResponse response = null;
		// This takes the first requirement in a depth-first walk. It is null for an empty package
		// tree, and dereferencing it then falls into the generic catch as a 500.
		RqRequirement requirement = getTransactionRequirement(project.getRootPackage());
		
		if (transType == RqTransactionType.UPDATE) {
			
			try {
				// get requirement
				response = getRequirement(uri + requirement.getExternalId(), requirement.getReqName());
				// A non-200 GET response, such as 404 or 410, is returned to the caller as is, and
				// no update is attempted.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String reqXML = getRequirementXML(response.getEntity().getContent());
					if (reqXML != null) {
						response = update(requirement, reqXML);		
					} else {
							response = new BasicHttpResponse(
									new BasicStatusLine( new ProtocolVersion("https", 1, 1), HttpStatus.SC_INTERNAL_SERVER_ERROR, "Unable to retrieve the requirement XML"));							
					}
				}
				
			} catch (RqException rqe) {
				if (rqe.getExceptionType() == RqException.RqExceptionType.RqServerShutdown) {
					throw rqe;
				}
				response = new BasicHttpResponse(
								new BasicStatusLine( new ProtocolVersion("https", 1, 1), HttpStatus.SC_INTERNAL_SERVER_ERROR, rqe.getLocalizedMessage()));
				
			} catch (Exception ex) {
				response = new BasicHttpResponse(
								new BasicStatusLine( new ProtocolVersion("https", 1, 1), HttpStatus.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage()));
				
			}
			
		} else if (transType == RqTransactionType.DELETE) {
			
			RqRESTReqWeb reqPro = new RqRESTReqWeb();
			try {
				// get requirement
				response = getRequirement(uri + requirement.getExternalId(), requirement.getReqName());
				// The mapping is deleted before the body is read. If removing the link then fails,
				// the mapping is already gone.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// remove the ReqPro mapping of the requirement
                    reqPro.deleteMapObjectId(this.connection.getCredentials(),
                                this.connection.getSourceAddress(),
                                this.connection.getSourceProject(),
                                tLog.getExternalId(), RqRESTReqWeb.MapObjectType.RQREQUIREMENTS);
                    
					String reqXML = getRequirementXML(response.getEntity().getContent());
					if (reqXML != null) {
						// remove the link
						response = removeManagedLink(uri + requirement.getExternalId(),
														uriProject + requirement.getProject().getExternalId(), tLog.getUserId(), reqXML, null);
					} else {
						response = new BasicHttpResponse(
								new BasicStatusLine( new ProtocolVersion("https", 1, 1), HttpStatus.SC_INTERNAL_SERVER_ERROR, "Unable to retrieve the requirement XML"));							
					}
				}
				
			} catch (RqException rqe) {
				if (rqe.getExceptionType() == RqException.RqExceptionType.RqServerShutdown) {
					throw rqe;
				}
				response = new BasicHttpResponse(
								new BasicStatusLine( new ProtocolVersion("https", 1, 1), HttpStatus.SC_INTERNAL_SERVER_ERROR, rqe.getLocalizedMessage()));
				
			} catch (Exception ex) {
				response = new BasicHttpResponse(
								new BasicStatusLine( new ProtocolVersion("https", 1, 1), HttpStatus.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage()));
				
			}
		}
		
		return response;
	}
	
	/**
	 * removes the managedRequirement node and the managedLink.
	 * @param requirementURI [in] URI of the requirement 
	 * @param projectURI [in] URI of the Project
	 * @param userID [in] user name
	 * @param requirementXML [in] XML for the requirement
	 * @param reqWebUrl [in] the ReqPro web url the requirement must link to, or null for any
	 * @return HttpResponse The response, or null if the requirement links to another ReqPro web url
	 */
	protected HttpResponse removeManagedLink(String requirementURI, String projectURI, String userID, 
									String requirementXML, String reqWebUrl) throws Exception {
		HttpResponse response = null;
		
		Node managedReq = null;
		Node managedLink = null;
		
		Document docXML = RqXMLHandler.parseXML(requirementXML);
		if (docXML != null) {
			managedReq = RqXMLHandler.getXMLNode("./managedRequirement", docXML.getDocumentElement());
			if (managedReq != null) {
				if( reqWebUrl != null ) {
					// check if the req is sourced from the requested reqweb; otherwise skip it
					String reqProLink = RqXMLHandler.getXMLNodeValue( "@linkToReqPro", managedReq );

					reqProLink = URLDecoder.decode(reqProLink, "UTF-8");
					if( !reqProLink.startsWith( reqWebUrl )) {
						// A null return means the link points at a different web URL, so nothing
						// is changed or sent.
						return null;
					}
				}
				
				// get reqProTag name
				String reqProTag = RqXMLHandler.getXMLNodeValue("@reqProTag", managedReq);
				
				// remove the ManagedLink
				managedLink = RqXMLHandler.getXMLNode("./link[@title=" + RqXMLHandler.escapeLiteral(reqProTag) + " and " +
																			"@rel='Managed requirement']", 
																						docXML.getDocumentElement());
				if (managedLink != null) {
					managedLink.getParentNode().removeChild(managedLink);
				}
				
				// The managed link is found through reqProTag, which is read from
				// managedRequirement. That lookup must therefore run before this node is removed.
				managedReq.getParentNode().removeChild(managedReq);
			}
			
			// The PUT is sent even when no managedRequirement node exists, so the document is
			// written back unchanged.
			Header[] headers = getRequirementHeaders(projectURI, userID);
			RqInternalRequestPacket packet = new RqInternalRequestPacket( headers );
			response = RqRESTInternal.Resource.doPutInternal(requirementURI, RqXMLHandler.getDocXMLString(docXML), packet);
		} else {
			response = new BasicHttpResponse(
					new BasicStatusLine( new ProtocolVersion("https", 1, 1), HttpStatus.SC_INTERNAL_SERVER_ERROR, "Unable to parse requirement XML"));							
		}	

		return response;
	}
	
	/**
	 * updates the managedRequirement node and the managedLink if the
	 * 		managedLink linktoRepro value starts with the reqWebUrl
	 * 		
	 * @param requirementURI [in] URI of the requirement 
	 * @param projectURI [in] URI of the Project
	 * @param userID [in] user name
	 * @param requirementXML [in] XML for the requirement
	 * @param reqWebUrl [in] the old ReqPro web url, or null to take it from the link
	 * @param toReqWebUrl [in] the new ReqPro web url
	 * @return false if the requirement XML could not be parsed, otherwise true
	 */
	protected boolean updateManagedLink(String requirementURI, String projectURI, String userID, 
									String requirementXML, String reqWebUrl, String toReqWebUrl) throws Exception {
		
		Document docXML = RqXMLHandler.parseXML(requirementXML);
		if (docXML != null) {
			Node managedReq = RqXMLHandler.getXMLNode("./managedRequirement", docXML.getDocumentElement());
			if (managedReq != null) {
				
				if( reqWebUrl != null ) {
					// check if the req is sourced from the requested reqweb; otherwise skip it
					String reqProLink = RqXMLHandler.getXMLNodeValue( "@linkToReqPro", managedReq );

					reqProLink = URLDecoder.decode(reqProLink, "UTF-8");
					if( !reqProLink.startsWith( reqWebUrl )) {
						// A link that points at a different web URL counts as success with nothing
						// written. Only a parse failure returns false.
						return true;
					}
				}

				// get reqProTag name
				String reqProTag = RqXMLHandler.getXMLNodeValue("@reqProTag", managedReq);
				
				// update managedRequirement
				Element managedReqElement = (Element) managedReq;
				System.out.println("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1");
				String managedReqContent = managedReqElement.getAttribute("requirement:linkToReqPro");
				
				managedReqContent = URLDecoder.decode(managedReqContent, "UTF-8");
				if(reqWebUrl == null)
					reqWebUrl = managedReqContent.substring(0, managedReqContent.indexOf("ReqTabbedProp_Page.jsp"));
				
				// replace swaps every occurrence of the old base, not only the prefix. The value
				// is decoded before the swap and re-encoded after it, so the match works on
				// readable text. The href below is replaced without decoding.
				managedReqContent = managedReqContent.replace(reqWebUrl, toReqWebUrl);
				managedReqContent = URLEncoder.encode(managedReqContent, "UTF-8");
				
				managedReqElement.setAttribute("requirement:linkToReqPro", managedReqContent);
				
				// update the ManagedLink
				Node managedLink = RqXMLHandler.getXMLNode("./link[@title=" + RqXMLHandler.escapeLiteral(reqProTag) + " and " +
																			"@rel='Managed requirement']", 
																						docXML.getDocumentElement());
				if (managedLink != null) {
					Element managedElement = (Element) managedLink;
					String linkContent = managedElement.getAttribute("href");
					linkContent = linkContent.replace(reqWebUrl, toReqWebUrl);
					managedElement.setAttribute("href", linkContent);
				}
			}

			Header[] headers = getRequirementHeaders(projectURI, userID);
			RqInternalRequestPacket packet = new RqInternalRequestPacket( headers );
			RqRESTInternal.Resource.doPutInternal(requirementURI, RqXMLHandler.getDocXMLString(docXML), packet);
			
			return true;
		}	

		return false;
	}
	
	/* build the headers for the given project */
	private Header[] getRequirementHeaders(String projectURI, String userID) throws Exception {
		RqResourceHandler resHandler = new RqResourceHandler(getServiceProvider());
		
		Header[] headers = null;
		// The contributor header is added only if the user resolves to 200 on the JFS server.
		// Otherwise the request goes without it, and the functional user is logged.
		if (validContributor(userID)) {
			headers = new Header[4];
			headers[0] = new BasicHeader("net.galbenia.jfs.owning-context", projectURI);
			headers[1] = new BasicHeader("X-Jazz-Contributor", (RqUtils.getJFSServerURL() + "/" + "users" + "/" + userID));
			headers[2] = new BasicHeader("Content-Type", "application/x-com.ibm.rdm.requirement+xml");
			headers[3] = new BasicHeader("Accept", "*");
			
		} else {
			headers = new Header[3];
			headers[0] = new BasicHeader("net.galbenia.jfs.owning-context", projectURI);
			headers[1] = new BasicHeader("Content-Type", "application/x-com.ibm.rdm.requirement+xml");
			headers[2] = new BasicHeader("Accept", "*");

			getLogger().info(NLS.bind (ServerMessages.SynchServer_Composer_User_Not_Exist, new String[]{userID, resHandler.getFunctionalUserId()}));
		}
		return headers;
	}
	
	/* get a reference to the requirement from RRC */
	protected HttpResponse getRequirement( String requirementURI, String requirementName) throws Exception {
		Header header = new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		RqInternalRequestPacket packet = new RqInternalRequestPacket( header );
		HttpResponse response = RqRESTInternal.Resource.doGetInternal(requirementURI,
				packet);
		
		// 404 and 410 are only logged here. The caller still receives the response and checks the
		// status itself.
		if ((response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND ) || //Not found
				(response.getStatusLine().getStatusCode() == HttpStatus.SC_GONE )) { // Deleted
			getLogger().info(NLS.bind (ServerMessages.SynchServer_Resource_Name_Not_Found, 
						new String[]{ServerMessages.SynchServer_Resource_ReqPro_Requirement, requirementName, 
													ServerMessages.SynchServer_Repository_Composer}));
			
		}
		return response;
	}
	
	/* Reads the requirement XML from the given stream */
	protected String getRequirementXML(InputStream requirementStream) throws Exception {
		String xml = null;
		
		xml = StreamUtil.inputStreamToString(requirementStream);
		return xml;
	}
	
	/** Retrieves the first requirement found in the package tree
	 * @param rqPackage [in] The RqPackage
	 * @return RqRequirement The RqRequirement
	 */
	private static RqRequirement getTransactionRequirement(RqPackage rqPackage) {
		RqRequirement item = null;
		if (rqPackage.getRequirements().size() > 0) {
			item = rqPackage.getRequirements().get(0);
		} else if (rqPackage.getPackages().size() > 0) {
			item = getTransactionRequirement(rqPackage.getPackages().get(0));
		}
		
		return item;
	}
	
	/* Utility method to determine whether the description should be writen
	 * into the HTML section of the CLM requirement
	 * Call's the ReqPro requirement Web interface to retrieve the value from ReqPro
	 * */
	private boolean isDescriptionRequired(RqRequirement requirement){
		String key = requirement.getId();
		boolean isRequired = false;

		RqRESTReqWeb reqPro = new RqRESTReqWeb();
		try {
			InputStream reqXMLStream = reqPro.getRequirement(this.connection.getCredentials(),
                                                             this.connection.getSourceAddress(),
                                                             this.connection.getSourceProject(),
                                                             key);
			
			Document docXML = RqXMLHandler.parseXML(reqXMLStream);
			if (docXML != null) {
				String hasRichText = RqXMLHandler.getXMLNodeValue("/Requirements/Requirement/@hasRichText", docXML.getDocumentElement());
				// Any value other than "1" counts as plain text, so the description is then
				// written into the rich-text body. A failed REST call leaves it false.
				if (!hasRichText.equals("1")) {
					isRequired = true;
				}
			}
		
		} catch (RqRESTException e) {
			// ignored; the description is then not written
			
		}
		
		return isRequired;
		
	}
	
	/**
	 * updates the Composer requirement XML obtained from the repository
	 * 		with the ReqPro values and puts it back to the server
	 * 		The fields that are update include the following:
	 * 			Title
	 * 			Description (only set if the ReqPro hasRichText is set to false
	 * 			Attribute GroupID (only if the user configures the attribute group style 
	 * 					in their ReqPro project and their RRC project
	 * 			Name/Value Pair
	 * 			ManagedRequirement/LastSyncDate - the sync'd date time
	 * 
	 * @param RqRequirement requirement
	 * @param String CLM XML
	 * @return HttpResponse PUT response
	 */
	private HttpResponse update(RqRequirement requirement, String reqXML) throws Exception{
		
		RqResourceHandler resHandler = new RqResourceHandler(getServiceProvider());
		
		HttpResponse response = null;
		String xml = "";
		String rrcAttrGroupNS =  "";
		Boolean boolOK = true;
		
		rrcAttrGroupNS = getAttributeGroupNS(requirement.getRequirementType());
		Document docXML = RqXMLHandler.parseXML(reqXML);
		
		String xmlAttrGroup = "";
		
		// Update Title
		RqXMLHandler.updateXMLNode(requirement.getReqName(), "./title",  docXML.getDocumentElement());
		
		// Update RichTextBody contents		
		if (isDescriptionRequired(requirement)) {
			Node richTextNode = RqXMLHandler.getXMLNode("./richTextBody",  docXML.getDocumentElement());
			NodeList parList = RqXMLHandler.getXMLNodeList("/*[local-name()='requirement']/*[local-name()='richTextBody']/*[local-name()='p']",  docXML.getDocumentElement());
			
			if (richTextNode != null) {		
	
				// Create/Update the required nodes
				String[] paragraphs = requirement.getReqText().split("\n");	
				String defaultId = RqXMLHandler.getXMLNodeValue("./@id", richTextNode);
				
				for(int i = 0; i < paragraphs.length; i++) {
					Node parNode = null;
					
					// Existing paragraphs are reused by position, and paragraphs beyond the
					// current count are appended. For example, with 2 existing paragraphs and text
					// of "a\nb\nc", items 0 and 1 are overwritten and a third is created with the
					// id defaultId + "_2".
					if (parList != null && i < parList.getLength()) {
						parNode = parList.item(i);
					}
					
					if (parNode != null) {
						// update value of this one
						parNode.setTextContent(paragraphs[i]);
						
					} else {
				
						// Create new one
						Element newPar = docXML.createElement("h:p");
						newPar.setAttribute("id", defaultId + "_" + (String.valueOf(i)).toString());
						newPar.setTextContent(paragraphs[i]);
						richTextNode.appendChild(newPar);
									
					}					
		
				}
				
				// has original pars
				if(parList != null){
					// remove any nodes if needRemove
					for (int j = parList.getLength() - 1; j >= paragraphs.length; j--) {
						// Surplus paragraphs are removed from the end of parList, which was taken
						// before the loop. Other children of the rich-text node are kept.
						Node surplusPar = parList.item(j);
						surplusPar.getParentNode().removeChild(surplusPar);
					}
				}
		
			}
		}
		
		// if the attribute group is not known, the existing value in the XML is kept

		if( rrcAttrGroupNS == "" || requirement.getRequirementType().getExternalId() == "") {
			getLogger().info(NLS.bind (ServerMessages.SynchServer_Resource_Name_Not_Found, 
						new String[]{ServerMessages.SynchServer_Resource_ReqPro_RequirementType, requirement.getRequirementType().getName(), 
													ServerMessages.SynchServer_Repository_Composer}));
			boolOK = false;
		} else {
			// Update AttributeGroup Namespace (rrcAttrGroupID (string value))
			RqXMLHandler.updateXMLNode(rrcAttrGroupNS, "./attributeGroup/@key",  docXML.getDocumentElement());	
			
			// validate attribute ID 
			//	- fetch the attribute style for the given reqtype
			xmlAttrGroup = resHandler.getAttributeGroupXMLByID(requirement.getRequirementType().getExternalId());
			// An empty result means no attribute-group definition was found for the type. Field
			// mapping is skipped, but title, prefix and sync date are still written.
			if( xmlAttrGroup == ""){
				getLogger().info(NLS.bind (ServerMessages.SynchServer_Resource_Name_Not_Found, 
							new String[]{ServerMessages.SynchServer_Resource_ReqPro_RequirementType, requirement.getRequirementType().getName(), 
														ServerMessages.SynchServer_Repository_Composer}));
				boolOK = false;	
			}
		}
		
		if( boolOK ) {
			// loop through ReqPro fields - match with RRC attributes
			Document docAttrGroup = RqXMLHandler.parseXML(xmlAttrGroup);
			
			// Fetch User Defined Fields
			for (RqUserDefinedFieldValue value : requirement.getFieldValues()) {
				// Each field is wrapped on its own, so one bad field is logged at debug level and
				// the others still sync.
				try {
					if (value.getField().getExternalId().compareToIgnoreCase("") != 0) {
						// Lookup the attribute style by reqPro field Id
						Node nodeAttributes = RqXMLHandler.getXMLNode("./attributeStyle[@id=" + RqXMLHandler.escapeLiteral(value.getField().getExternalId()) + "]", docAttrGroup.getDocumentElement());		
						if (nodeAttributes != null) {
							// Update Name-Value Pair attribute (in reqPro Name-Value Pair)
							RRCDataType type = getRRCDataType(RqXMLHandler.getXMLNodeValue("./@type", nodeAttributes));
							String attrValue = value.getFieldValue();
							
							// numeric date offsets are converted to RRC dates
							if( type == RRCDataType.Date && RqUtils.isNumeric( attrValue )) {
								attrValue = getRRCDateFromOffset( Integer.parseInt(attrValue));
							}
										
							// A non-empty value is always written. An empty value removes only the
							// "value" attribute for Date, Decimal and Integer, since an empty
							// string is not valid for those types. Other types store the empty
							// string.
							if (attrValue.compareToIgnoreCase("") != 0) {
								updateAttribute(docXML, type, rrcAttrGroupNS, value.getField().getExternalId(), attrValue);					
							} else if (type == RRCDataType.Date || type == RRCDataType.Decimal || type == RRCDataType.Integer ) {			
								removeAttributeValue(docXML, type, rrcAttrGroupNS, value.getField().getExternalId());
							} else {
								updateAttribute(docXML, type, rrcAttrGroupNS, value.getField().getExternalId(), attrValue);
							}
						} else {
							getLogger().info(NLS.bind (ServerMessages.SynchServer_Resource_Name_Not_Found, 
										new String[]{ServerMessages.SynchServer_Resource_ReqPro_UserDefinedField, value.getField().getLabel(), 
																	ServerMessages.SynchServer_Repository_Composer}));
							
						}
					}
				} catch( Exception ex )
				{
					getLogger().debug("An internal server occured whilst processing Attribute: " + ex.getLocalizedMessage() );
				}
			}
			
			// Fetch User Defined List Item Values
			for (RqUserDefinedListValue value : requirement.getListValues()) {
				try {
					// List values with no item are skipped. An item with an empty guid clears the
					// existing enum value instead.
					if (value.getListItem() != null)
					{
						if (value.getField().getRqGuid().compareToIgnoreCase("") != 0) {
							if (value.getListItem().getRqGuid().compareToIgnoreCase("") != 0)
							{
								// Lookup the name-value pair by reqPro ListItem Id
								
								String externalId = value.getListItem().getExternalId();
								
								if (externalId.compareToIgnoreCase("") != 0){
									Node nodeAttributes = RqXMLHandler.getXMLNode("./enumerationAttributeStyle/enumerationLiteralStyle[@id=" + RqXMLHandler.escapeLiteral(externalId) + "]", 
											docAttrGroup.getDocumentElement());	
									if (nodeAttributes != null) {
										// Update Name-Value Pair attribute (in reqPro List Item Name-Value Pair)
										RRCDataType type = RRCDataType.Enum;
										updateAttribute(docXML, type, rrcAttrGroupNS, value.getField().getExternalId(), externalId);
									} else {
										// Log that the list item is not found in Composer
										getLogger().info(NLS.bind (ServerMessages.SynchServer_Resource_Name_Not_Found, 
												new String[]{ServerMessages.SynchServer_Resource_ReqPro_UserDefinedListItem, value.getListItem().getItemText(), 
																		ServerMessages.SynchServer_Repository_Composer}));
										
										// Remove the mapping of the list item
										RqRESTReqWeb reqpro = new RqRESTReqWeb();
										reqpro.deleteMapObjectId(this.connection.getCredentials(),
                                                 this.connection.getSourceAddress(),
                                                 this.connection.getSourceProject(),
                                                 externalId, RqRESTReqWeb.MapObjectType.RQUSERDEFINEDFIELDS );
									}
								}
							} else {
								// Clear out the previously associated item
								RRCDataType type = RRCDataType.Enum;
								removeAttributeValue(docXML, type, rrcAttrGroupNS, value.getField().getExternalId());
							}							 				
						}
					}
				} catch( Exception ex )
				{
					getLogger().debug("An internal server occured whilst processing Attribute List Item: " + ex.getLocalizedMessage() );
				}
			}
		}

		// update ManagedRequirement prefix
		Node managedReq = RqXMLHandler.getXMLNode("./managedRequirement", docXML.getDocumentElement());
		if (managedReq != null) {
			String tagNew = requirement.getReqPrefix();
			String tagOld = RqXMLHandler.getXMLNodeValue("./@reqProTag", managedReq);
			// tagOld is read before the update. It is needed to find the link whose title still
			// holds the old tag, and that title is then renamed to tagNew.
			if (tagNew.compareTo(tagOld) != 0) {
				RqXMLHandler.updateXMLNode(tagNew, "@reqProTag",  managedReq);

				// update the ManagedLink
				Node managedLink = RqXMLHandler.getXMLNode("./link[@title=" + RqXMLHandler.escapeLiteral(tagOld) + " and " +
																			"@rel='Managed requirement']", 
																						docXML.getDocumentElement());
				if (managedLink != null) {
					RqXMLHandler.updateXMLNode(tagNew, "./@title", managedLink);
				}				
			}
		}
		
		// Update Last Synchronied Date
		Node nodeSyncDate = RqXMLHandler.getXMLNode("./LastSyncDate", docXML.getDocumentElement());
		
		// Get FormattedDate
		String sysDate = RqUtils.getJFSQueryDate(Calendar.getInstance().getTime());
		// An existing LastSyncDate node is updated. Otherwise a new node is appended at the end of
		// the root.
		if( nodeSyncDate != null ) {
			RqXMLHandler.updateXMLNode(sysDate, ".",  nodeSyncDate);			
		}
		else {
			Element elementSyncDate = docXML.createElement("LastSyncDate");
			elementSyncDate.setTextContent( sysDate );
			
			docXML.getDocumentElement().appendChild(elementSyncDate);
		}
		
		Header[] headers = getRequirementHeaders(uriProject+requirement.getProject().getExternalId(), tLog.getUserId());
		
		xml = RqXMLHandler.getDocXMLString(docXML);
		
		RqInternalRequestPacket packet = new RqInternalRequestPacket( headers );
		response = RqRESTInternal.Resource.doPutInternal(uri + requirement.getExternalId(), xml, packet);
		
		return response;
	}
	
	/* Utility method that converts date offsets that where previously converted 
	 * into numeric values to be converted back into a valdid RRC date format.
	 */
	private String getRRCDateFromOffset( int offsetDays ) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, 1901);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DATE, 1);
		
		// Offset 0 gives 1901-01-01 and offset 365 gives 1902-01-01. Only year, month and day are
		// reset, so the time of day stays the current time. That does not affect the "yyyy-MM-dd"
		// output.
		calendar.add(Calendar.DAY_OF_YEAR, offsetDays);
		return DateFormatUtil.format("yyyy-MM-dd", calendar.getTime() );
	}
	
	/**
	 * Checks whether the user exists on the JFS server
	 *     
	 * @param userId the user id
	 * @return true if the user exists
	 */
	private boolean validContributor( String userId ) throws RqException{
		boolean exists = false;
		
		String uri = RqUtils.getJFSServerURL() + "/users/" + userId;
				
		HttpResponse response = null;
		response = doGet( uri, null );		

		int statusCode = response.getStatusLine().getStatusCode();
		// Any status other than 200, including redirects, counts as the user not existing.
		exists = (statusCode == 200);
			
		return exists;
	}	
	
	/*
	 * Appends or inserts the attributes to the XML document 
	 * Required Params: xmlDoc, Attribute Group Key, RRC Type, Name, Value
	 */
	private void updateAttribute(Document docXML, RRCDataType type, String rrcAttrGroupNS, String rrcAttrId, String rrcAttrValue) {
		// Inserts or updates the attribute value
		Element element = (Element) RqXMLHandler.getXMLNode("./" + type.getValue() + "[@key=" + RqXMLHandler.escapeLiteral(rrcAttrGroupNS + "#" + rrcAttrId) + "]", docXML.getDocumentElement());
		
		if (element != null) {
			element.setAttribute("value", rrcAttrValue);
		} else {
			// The element is created with the "attribute:" prefix, but the lookup above uses the
			// unprefixed name.
			element = docXML.createElement("attribute:" + type.getValue());
			element.setAttribute("key", rrcAttrGroupNS + "#" + rrcAttrId);
			element.setAttribute("value", rrcAttrValue);
			
			docXML.getDocumentElement().appendChild(element);
		}
	}
	
	/*
	 * This method of removing the attribute value is by removing the "value"
	 * This is done so that namespace removal of the XML document is unnecessary
	 * Required Params: xmlDoc, Attribute Group Key, RRC Type
	 */
	private void removeAttributeValue(Document docXML, RRCDataType type, String rrcAttrGroupNS, String rrcAttrId) {
		Element element = (Element) RqXMLHandler.getXMLNode("./" + type.getValue() + "[@key=" + RqXMLHandler.escapeLiteral(rrcAttrGroupNS + "#" + rrcAttrId) + "]", docXML.getDocumentElement());
		// Only the "value" attribute is dropped, and the element itself is kept. A missing element
		// is a no-op.
		if (element != null) {
			element.removeAttribute("value");
		}				
	}

	// return the RRCDataType enumeration using the string value passed into the method
	private RRCDataType getRRCDataType(String name) {
		if (name.equalsIgnoreCase(RqAttrGroupHandler.RRCDataType.Bool.getName())) {
			return RqAttrGroupHandler.RRCDataType.Bool;
		}
		else if (name.equalsIgnoreCase(RqAttrGroupHandler.RRCDataType.Date.getName())) {
			return RqAttrGroupHandler.RRCDataType.Date;
		}
		else if (name.equalsIgnoreCase(RqAttrGroupHandler.RRCDataType.Decimal.getName())) {
			return RqAttrGroupHandler.RRCDataType.Decimal;
		}
		else if (name.equalsIgnoreCase(RqAttrGroupHandler.RRCDataType.Enum.getName())) {
			return RqAttrGroupHandler.RRCDataType.Enum;
		}
		else if (name.equalsIgnoreCase(RqAttrGroupHandler.RRCDataType.Integer.getName())) {
			return RqAttrGroupHandler.RRCDataType.Integer;
		}
		else if (name.equalsIgnoreCase(RqAttrGroupHandler.RRCDataType.String.getName())) {
			return RqAttrGroupHandler.RRCDataType.String;
		}
		else if (name.equalsIgnoreCase(RqAttrGroupHandler.RRCDataType.URI.getName())) {
			return RqAttrGroupHandler.RRCDataType.URI;
		}
		else {
			// Unknown type names return null. In update, a null type then fails in the attribute
			// lookup, and the per-field catch handles it.
			return null;
		}
	}
	
	/* Fetches the Attribute Group Namespace for the given requirement type */
	private String getAttributeGroupNS(RqRequirementType reqType) throws Exception {
		String attrGroupNS = "";
		
		try
		{
			
			String url = RqUtils.getFrontsideServerURL() + "/attributeGroups/" + reqType.getExternalId();
								
			HttpResponse response = null;
			response = RqRESTInternal.Resource.doGetInternal(url,
					new RqInternalRequestPacket( new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")));

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Document xmlDoc = RqXMLHandler.parseXML(StreamUtil.inputStreamToString(response.getEntity().getContent()));			
				attrGroupNS = RqXMLHandler.getXMLNodeValue("/attributeGroupStyle/@namespace", xmlDoc.getDocumentElement());				
			}
		} catch (RqException rqe) {
			if (rqe.getExceptionType() == RqException.RqExceptionType.RqServerShutdown) {
				throw rqe;
			}
			
		} catch( Exception ex )
		{
			getLogger().info(NLS.bind (ServerMessages.SynchServer_Request_Failed , 
					new String[]{ServerMessages.SynchServer_Request_Get, ServerMessages.SynchServer_Resource_Composer_AttributeGroup, 
												ServerMessages.SynchServer_Repository_Composer, ex.getLocalizedMessage()}));
		}
		
		return attrGroupNS;
	}
	
	/* Retrieves the class logger */
	public synchronized Log getLogger() {
		return logger;
	}  
	
}
