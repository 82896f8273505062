package com.ibm.rdm.fronting.server;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.eclipse.osgi.util.NLS;

public class ServerHelper implements IServerHelper 
{	
	ServerHelper() {}
	
	
	/**
	 * The context is not used; the namespace comes from the service looked up by the URI's first
	 * segment relative to the front-side URL.
	 */
	public String getStorageLocation(IInternalHttpServiceExecutionContext context, String requestURI) 
	{
		//The first segment of the URL component will be namespace for the service
		//it will help to get the storage name space
		String storageNameSpace = getServiceInfo(requestURI).getNamespace();
	
		return getStorageLocation(storageNameSpace, requestURI);
		
	}
	
	 public String getStorageLocation(String storageNameSpace, String requestURI){
		
		
	
		// Takes everything after the last '/', so "a/b/req1#frag" yields "req1#frag"; a URI
		// without '/' is used whole, and one ending in '/' gives an empty name.
		String name = requestURI.substring(requestURI.lastIndexOf("/")+1);
		
		//The following splits the name to remove the fragment part.   
		String[] nameFragmentSplit = name.split("#");
		// split always returns at least one element for a non-empty name, so index 0 is the part
		// before the first '#'; an empty name from a trailing '/' also still yields one empty
		// element.
		name =  nameFragmentSplit[0]; 
		
		// The storage URL is joined without a separator, so it must already end in '/' for the
		// namespace to form its own segment.
		return new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(storageNameSpace).append("/").append(name).toString();
		
	}
	 
	 public String getFrontSideLocation(String requestURI){
		 //The first segment of the URL component will give the service using namespsace
		 String namespace = getServiceNameSpace(requestURI);

		 //Look up the service enum
		 RRCConstants.Service service = RRCConstants.Service.forNameSpace(namespace);
		 
		 //Get service name from the service enum
		 String frontSideName = service.getName();
		 
		 //Get last segment of the request URI
		 String name = requestURI.substring(requestURI.lastIndexOf("/")+1);
		 
		 return new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(frontSideName).append("/").append(name).toString();
		 
		
		
		
	 }
	 
	public RRCConstants.Service getServiceInfo(String requestURI) {
		//The following gets the service name from the request URI
		 String serviceName = getServiceName(requestURI);
		 return RRCConstants.Service.forName(serviceName);
		
	}
	
	public void updateModelWithUUID(IInternalHttpServiceExecutionContext context,Model requirementModel, String resourceURI, int uniqueRequirementID) throws Exception {
		
		String projectUrl = context.getJfsOwningContext();
		 Resource identifierAttrDef = context.getProjectTypeSystem(projectUrl).getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier, context);
		 
		 Resource requirementResource = requirementModel.getResource(resourceURI); 
		 Resource hasAttrDefResource =  requirementModel.createResource();
		 requirementResource.addProperty(RRMRequirements.hasAttrVal,hasAttrDefResource);
		 // The hasAttrVal node is added to the model before this check, so on the error path the
		 // model keeps an empty attribute value.
		 if(identifierAttrDef != null){
			 hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, identifierAttrDef);
			 hasAttrDefResource.addProperty(RDF.value, requirementModel.createTypedLiteral(uniqueRequirementID, XSDDatatype.XSDinteger));
		 } else {
			
			throw RRSException.newJFS500Exception(NLS.bind(ServerMessages.ServerHelper_Error_creating_artifact_Could_not_, projectUrl));
			 
		}
		
	}
	
	public String serializeModelToString(Model rrmModel) {
		//Serialize the model as RDF/XML
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		rrmModel.write(newModelContent,"RDF/XML-ABBREV");
		byte[] newModelBytes = newModelContent.toByteArray();
		String newModelContentString = null;
		try {
			// If UTF-8 is reported unsupported, the exception is swallowed and null is returned.
			newModelContentString = new String(newModelBytes,CharSet.Utf8.getJavaCanonicalForm());
		} catch (UnsupportedEncodingException ex) {			
		}
		
		
		return newModelContentString;
	}
	
	private String getServiceName(String requestURI){

		// A null URI yields a null service name, which is then passed on to the service lookup.
		if(requestURI == null){
						
			return null;
		}
		
		//The following ignores the query param from the RequestURL
		if(requestURI.indexOf("?") > -1){
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		}
		
		String frontSideUrl = Config.getInstance().getRDMFrontSideURL();
		String relativeUri = RelativeUriUtil.getRelativeUri(requestURI, frontSideUrl);
		
		// Only the first segment relative to the front-side URL names the service, e.g. "reqs/abc"
		// gives "reqs".
		String[] segments = relativeUri.split("/");
		return segments[0];
		
		
	}
	
	private String getServiceNameSpace(String requestURI){

		if(requestURI == null){
						
			return null;
		}
		
		//The following ignores the query param from the RequestURL
		if(requestURI.indexOf("?") > -1){
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		}
		
		// Resolved against the storage URL rather than the front-side URL, so this expects a
		// storage-side URI.
		String jazzStorageUrl = Config.getInstance().getJFSStorageUrl();
		String relativeUri = RelativeUriUtil.getRelativeUri(requestURI, jazzStorageUrl);
		
		String[] segments = relativeUri.split("/");
		return segments[0];
		
	}
	

}
