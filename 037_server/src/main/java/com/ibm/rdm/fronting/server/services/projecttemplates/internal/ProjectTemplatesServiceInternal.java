/*
 * Serves the project templates collection: GET finds every resource that is part of the templates
 * folder and has the template type, merges each template's RDF model into one, and returns it as
 * UTF-8 RDF/XML with status 200. POST builds a template request, validates it, hands it to the
 * command runner to run asynchronously, and answers with the task URI as Location plus an accepted
 * status line. DELETE, HEAD and PUT each throw a method-not-allowed exception. The GET body is
 * built fully in memory before any header is set.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplate;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IPermissions;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.async.internal.IAsyncRRSCommandResult;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.history.HistoryService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;

public class ProjectTemplatesServiceInternal extends InternalDomainServiceBase
		implements IPermissions {
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.ProjectTemplates;
	}
	
	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		// Both security checks run before the query, so the response is only filled in after they
		// return.
		checkPermissions(context, null, null);
		
		ProjectTemplateUtil.getInstance().checkSecurity(context);
		
		HttpRequest request = context.getRequest();
		HttpResponse response =  context.getResponse();

		String requestURI = RequestUtils.getRequestURI(request);
		// The whole RDF/XML body is built here; for three matching templates it holds all three
		// resource models in one document.
		byte[] responseContents = getProjectTemplates(context);
		String contentType = HttpContentTypes.RdfXml.getMimeType();

		InputStream is = null;
		is = new ByteArrayInputStream(responseContents);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(is);
		// The length is the count of UTF-8 bytes returned by getProjectTemplates, which matches
		// the charset declared in Content-Type, not the character count.
		response.setHeader("Content-Length",
				String.valueOf(responseContents.length)); //$NON-NLS-1$
		response.setHeader(
				"Content-Type", contentType + ";charset=" + CharSet.Utf8.toString());
		int statusCode = 200;

		response.setStatusCode(statusCode);
		// Location points back at the request URI itself.
		response.setHeader("Location", requestURI);

	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {

		// get the ICommandRunnerService service
		ICommandRunnerService commandRunner = context
				.getService(ICommandRunnerService.class);
		
		// preValidate runs before runCommandAsync, so an invalid request is rejected before any
		// asynchronous task is started.
		ProjectTemplatesPostRequest postRequest = (ProjectTemplatesPostRequest) ProjectTemplatesPostRequest.create(context, this);

		// Fail quickly if the request is invalid
		postRequest.preValidate();

		// try running the command asynchronously
		IAsyncRRSCommandResult status = commandRunner.runCommandAsync(postRequest);

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			
		// if an asynchronous operation then add some headers
		HttpResponse response = null;
		// The task resource is only fetched when the runner returned a task URI; its
		// X-Last-Modified-XSD header, if present, is copied onto this response.
		if(status.getTaskUri() != null) {

			// Failures while reading the task resource are only logged, so the POST still
			// completes with the accepted status.
			try {
				response = httpClient.getResource(status.getTaskUri(), context.getRequest());
				Header header = response.getFirstHeader("X-Last-Modified-XSD");
				if (header != null) {
					context.getResponse().addHeader(header);
				}
			} catch (Exception e) {
				HistoryService.logger.error(e);
			} finally {
				// The fetched response is released in finally even when reading its header failed,
				// and a failure to release it is also just logged.
				try {
					if (response != null) {
						httpClient.finalizeResponse(response);
					}
				} catch (Exception e) {
					HistoryService.logger.error(e);
				}
			}
		}
		
		// Removing before adding leaves a single Location header carrying the task URI.
		context.getResponse().removeHeaders("Location");
		context.getResponse().addHeader("Location", status.getTaskUri());
		
		ProjectTemplateUtil.getInstance().setAcceptedStatusLineOnResponse(context);
	}

		@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		throw RRSException.newMethodNotAllowException();
	}
	
	public byte[] getProjectTemplates(IInternalHttpServiceExecutionContext context) throws Exception {
		
		//Query for any resources that have isPartOf = the ProjectTemplates folder and a type of Template
		QueryResults results = QueryServiceUtil.query("dc:isPartOf=<" + Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.ProjectTemplates.getName() + "> and rdf:type=<" + RRMProjectTemplates.projectTemplateType + ">", new String[] {"etag"}, null, context, true);
		
		// The model starts from the RRM base and gains each template's statements in turn; with no
		// matching templates it is written out without any.
		Model model = RRMProjectTemplates.initialiseRRMModel();
		// For each Project Template, create the RRM representation
		for(Result result : results.getResults()){

			String frontSideUrl = result.getBindingByName("resource").getUri();
			
			//Create Pojo
			ProjectTemplate projectTemplate = ProjectTemplateUtil.getInstance().doGetProjectTemplatePojo(frontSideUrl, context);
			
			//Add to the model
			model.add(projectTemplate.getResourceModel());
		}
		
		//Output the model
		StringWriter bookmarkStringWriter = new StringWriter();
		// Abbreviated RDF/XML groups statements under their subjects instead of writing one
		// description per triple.
		model.write(bookmarkStringWriter, "RDF/XML-ABBREV");
				
		String content = bookmarkStringWriter.toString();
		
		// The string is encoded as UTF-8 so the bytes agree with the charset header set in
		// doGetInternal.
		return content.getBytes(CharSet.Utf8.toString());
	}
	

}
