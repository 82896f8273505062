/*
 * Pushes a single requirement from a project to the server over HTTP. doTransaction first finds
 * the requirement to send by walking down the root package. It then either deletes that
 * requirement by its external id or updates it. An update GETs the requirement's XML and GETs its
 * requirement type to learn the attribute-group namespace. It rewrites the name, the group key and
 * one attribute element per user-defined value, then PUTs the XML back with headers naming the
 * owning project.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RequirementHandler extends RRCHandlerBase {
	private String uri;
	private String uriProject;
	private TLog tLog;
	
	public RequirementHandler(IInternalServiceProvider serviceProvider, TLog tLog) {
		super(serviceProvider);
		this.tLog = tLog;
		// Base for both requirement and requirement type URLs; each resource is addressed as
		// <server>/<resources service>/<externalId>.
		uri = Utils.getFrontsideServerURL() + "/" + RRCConstants.Service.Resources.getName() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		// Base for the owning-context header; update appends the project's external id to it.
		uriProject = Config.getInstance().getJFSProjectAreasUrl() + "/"; //$NON-NLS-1$
	
	}

	public void doTransaction(Project project, TransactionType transType) throws Exception{				
		HttpResponse response = null;
		// The project must contain a requirement reachable through the first-package chain;
		// otherwise this is null and update or delete throws NullPointerException on
		// getExternalId.
		Requirement requirement = getTransactionRequirement(project.getRootPackage());
		// Any other transaction type sends nothing and leaves response null.
		if(transType == TransactionType.UPDATE){
			response = update(requirement);
		}
		else if(transType == TransactionType.DELETE){
			response = delete(requirement);
		}
		
		if(response != null){
			int status = response.getStatusLine().getStatusCode();
		}
	}
	
	// Check for 0th (oth level) Requirement. In case no requirement at rootPackage level found the 0th requirement is searched 
	// in the next level of Package and for that Package the 0th level requirement is searched. 
	private static Requirement getTransactionRequirement(Package rqPackage){
		
		Requirement item = null;
		
		// Requirements directly in the current package win over those in subpackages, and only the
		// first subpackage is searched. Example: root has no requirements and packages [A empty, B
		// with one requirement]; the search goes into A and returns null, never reaching B.
		if(rqPackage.getRequirements().size() > 0){
			item = rqPackage.getRequirements().get(0);
		}
		else if(rqPackage.getPackages().size() > 0){
			item = getTransactionRequirement(rqPackage.getPackages().get(0));
		}
		
		return item;
	}	
	
	//TODO: Test delete functionality with hierarchy of requirements.
	private HttpResponse delete(Requirement item) throws Exception {
		
		// Only this requirement's URL is sent a DELETE; this code does not visit its child
		// requirements.
		return doDelete(uri + item.getExternalId(), null);
	}
	
	private HttpResponse update(Requirement requirement) throws Exception {
		HttpResponse response = null;
		String xml = "";
		String rrcAttrGroupNS = "";
	
		response = doGet(uri + requirement.getExternalId(), null);

		// On any status other than 200, xml stays empty and is still passed to parseXML.
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			xml = Utils.getStringFromInputStream(response.getEntity().getContent());			
		}		
		
		//Look up the attribute group namespace of the requirement type
		rrcAttrGroupNS  = getAttributeGroupNS(requirement.getRequirementType(), uri);		
		
		Document docXML = XMLHandler.parseXML(xml);
		// The requirement name goes into the root's name attribute. If the type lookup failed, the
		// attribute group key is set to an empty string.
		XMLHandler.updateXMLNode(requirement.getReqName(), ".@name", docXML.getDocumentElement());
		XMLHandler.updateXMLNode(rrcAttrGroupNS, "./attributeGroup/@key", docXML.getDocumentElement());
		
		//Add UDAs(type string, number etc.)
		for(UserDefinedFieldValue value : requirement.getFieldValues()){
			// The attribute type picks the element name that updateAttribute looks for or creates.
			AttrGroupHandler.RRCDataType type = AttrGroupHandler.getRRCAttributeType(value.getField());		
			updateAttribute(docXML, type, rrcAttrGroupNS, value.getField().getExternalId(), value.getFieldValue());
		}
		
		//Add UDAs(type list)
		for(UserDefinedListValue value : requirement.getListValues()){			
			AttrGroupHandler.RRCDataType type = AttrGroupHandler.getRRCAttributeType(value.getField());
			updateAttribute(docXML, type, rrcAttrGroupNS, value.getField().getExternalId(), value.getListItem().getExternalId());
		}		
		
		Map<String, String> headers = new HashMap<String, String>();		
		headers.put("net.galbenia.jfs.owning-context", uriProject + requirement.getProject().getExternalId());
		headers.put("Content-Type", "application/x-com.ibm.rdm.requirement+xml");			
		
		// Serialized only after every attribute edit, so the PUT carries all changes in one
		// request.
		xml = XMLHandler.getDocXMLString(docXML);
		// PUT goes to the requirement's own URL, the same one used by the GET.
		response = doPut(uri + requirement.getExternalId(), xml, headers);
		return response;
	}
	
	private void updateAttribute(Document docXML, AttrGroupHandler.RRCDataType type, String rrcAttrGroupNS, String rrcAttrId, String rrcAttrValue) {
		// The key is "<namespace>#<field external id>"; for example namespace N and field id 7
		// match an element whose key is "N#7". A match has only its value replaced. Otherwise a
		// new element is appended as the last child of the root.
		Element element = (Element)XMLHandler.getXMLNode("./"+type.getValue()+"[@key='"+rrcAttrGroupNS+"#"+rrcAttrId+"']", docXML.getDocumentElement());
		
		if (element != null){
			element.setAttribute("value", rrcAttrValue);
		}
		else{
			// createElement is used rather than createElementNS, so the "attribute:" prefix is
			// part of the element's plain name.
			element = docXML.createElement("attribute:" + type.getValue());
			element.setAttribute("key", rrcAttrGroupNS+"#"+rrcAttrId);
			element.setAttribute("value", rrcAttrValue);
			docXML.getDocumentElement().appendChild(element);
		}
	}
	
	private String getAttributeGroupNS(RequirementType reqType, String uri) throws FileNotFoundException, IOException, URISyntaxException, JfsHttpException, HttpException{
		String attrGroupNS = "";	
		HttpResponse response = null;
		// The uri parameter shadows the field, but update passes the field's value, so the type is
		// fetched from the same resources base as the requirement.
		response = doGet(uri + reqType.getExternalId(), null);
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			Document xmlDoc = XMLHandler.parseXML(Utils.getStringFromInputStream(response.getEntity().getContent()));
			attrGroupNS = XMLHandler.getXMLNodeValue("/attributeGroupStyle/@namespace", xmlDoc.getDocumentElement());			
		}
		// Empty when the GET does not return 200.
		return attrGroupNS;
	}
}
