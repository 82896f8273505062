/*
 * Serves an XML service document for one project. HEAD only sets the XML content type and status
 * 200. GET builds the document by hand: a label holding the resourceContext parameter, fixed
 * entries for folders, tags, reviews, import and export under the configured front-side URL, then
 * one entry per resource found in the project's own service document. It returns the result as
 * UTF-8 with status 200.
 */
package com.ibm.rdm.fronting.server.services.servicedocument.internal;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ServiceDocumentUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;

public class ProjectServiceDocumentServiceInternal extends InternalDomainServiceBase {
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.ProjectServiceDocument;
	}
	
	@Override
	public boolean allowsDataRedirect() {
		return false;
	}
	
	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpResponse response = context.getResponse();
		response.addHeader("Content-Type", HttpContentTypes.ApplicationXml.getMimeType());
	    response.setStatusCode(HttpStatus.SC_OK);
	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
	
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		
		// May be null, in which case the folders and tags URLs get no resourceContext query.
		String projectUrl = RequestUtils.getFirstParameterValue(request, "resourceContext");
		
		// Each service URL is the configured front-side URL, a slash and the service's name.
		String frontingFolders = Config.getInstance().getRDMFrontSideURL()+"/"+Service.Folders.getName();
		if(projectUrl!=null)
		{
			// The project URL is appended as given, without URL encoding; e.g. front-side base B
			// and context P give B/<folders name>?resourceContext=P.
			String resourceContext = "?resourceContext="+projectUrl;
			frontingFolders = frontingFolders + resourceContext;
		}
		String frontingTags = Config.getInstance().getRDMFrontSideURL()+"/"+Service.Tags.getName();
		if(projectUrl!=null)
		{
			String resourceContext = "?resourceContext="+projectUrl;
			frontingTags = frontingTags + resourceContext;
		}
		
		//Look up the project's own services and add them to the document.
		String projectServiceUrl = ServiceDocumentUtil.getProjectServiceDocument(projectUrl, context);
		// Stays null when no project service document URL is found, so only the fixed entries are
		// written.
		Map<String,String> projectResources = null;
		if(projectServiceUrl!=null)
			projectResources = ServiceDocumentUtil.getProjectServiceMap(projectServiceUrl, context);

		String frontingReviews = Config.getInstance().getRDMFrontSideURL()+"/"+Service.Reviews.getName();	
		String frontingImport = Config.getInstance().getRDMFrontSideURL()+"/"+Service.Import.getName();
		String frontingExport = Config.getInstance().getRDMFrontSideURL()+"/"+Service.Export.getName();
		
		// The label, folders, tags and project-resource values are XML-escaped because they come
		// from the query or the project; reviews, import and export are built only from
		// configuration.
		StringBuffer docBuffer = new StringBuffer();
		docBuffer.append("<ProjectServiceDocument\n")
		.append("\txmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n")
		.append("\txmlns=\"http://www.ibm.com/xmlns/prod/jazz/requirements/1.0/\">\n\n")
		
		.append("\t<rdfs:label>" + StringEscapeUtils.escapeXml(projectUrl) + "</rdfs:label>\n")
		
		.append("\t<service name=\"Folders\" url=\"" + StringEscapeUtils.escapeXml(frontingFolders) + "\"/>\n")
		
		.append("\t<service name=\"Public Tag Tree\" url=\"" + StringEscapeUtils.escapeXml(frontingTags) + "\"/>\n")
		
		.append("\t<service name=\"Reviews\" url=\"" + frontingReviews + "\"/>\n")
		
		.append("\t<service name=\"Import\" url=\"" + frontingImport + "\"/>\n")
		
		.append("\t<service name=\"Export\" url=\"" + frontingExport + "\"/>\n");	
			
		if(projectResources!=null)
		{
			// Entries follow the key order of the map that ServiceDocumentUtil returns.
			for(String resourceName : projectResources.keySet())
			{
				String resourceUrl = projectResources.get(resourceName);
				docBuffer.append("\t<service name=\"" + StringEscapeUtils.escapeXml(resourceName) + "\" url=\"" + StringEscapeUtils.escapeXml(resourceUrl) + "\"/>\n");						
			}
		}
		
		docBuffer.append("</ProjectServiceDocument>");

		String projectServiceDocumentXML = docBuffer.toString();

		// Encoded as UTF-8 and wrapped in a fresh entity; the XML text itself carries no encoding
		// declaration.
		InputStream input = new ByteArrayInputStream(projectServiceDocumentXML.getBytes("UTF-8"));
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
	    response.setStatusCode(HttpStatus.SC_OK);
	}
}
