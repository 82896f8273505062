/*
 * Checks a view sent in an HTTP request body and rejects the request when the view has errors.
 * getViewResource parses the body into an RDF model, and validateResource checks the resource
 * named by the request URI. Any error messages are joined with the view's RDF/XML into a
 * method-forbidden exception. getViewResource also puts the read bytes back on the request so
 * later handlers can read the body again.
 */
package com.ibm.rdm.fronting.server.rrs.views.validation;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.views.Messages;
import com.ibm.rdm.fronting.server.rrs.views.ViewPostRequest;
import com.ibm.rdm.fronting.server.services.types.internal.validation.ResourceValidatorWithTypeSystem;
import com.ibm.rdm.rql.obj.ValidationContext;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.entity.InputStreamEntity;

public class ViewValidator extends ResourceValidatorWithTypeSystem {

	private static Log logger = LogFactory.getLog(ViewValidator.class);

	/**
	 * Returns normally only when validation yields no errors, and only on that path is the timing
	 * logged at debug level.
	 */
	public void validateView(IInternalHttpServiceExecutionContext httpContext) throws Exception {

		long t1 = System.currentTimeMillis();
		
		Resource view = getViewResource(httpContext);
		
		List<ValidationError> errors = validateResource(view, httpContext);

		if (errors.size() > 0){
			// The serialized view follows the messages, each ending with its own newline, so two
			// errors give two lines and then the RDF/XML.
			String viewRdfXml = View.create(view.getModel()).toRdfXml();
			
			StringBuilder errorMsgBuilder = new StringBuilder();
			for (ValidationError validationError : errors){
				errorMsgBuilder.append(String.format("%s\n", validationError.getMessage()));
			}
			errorMsgBuilder.append(viewRdfXml);
			
			throw RRSException.newMethodForbiddenException(errorMsgBuilder.toString());
		}
		
		if (logger.isDebugEnabled()){
			long latency = System.currentTimeMillis() - t1;
			logger.debug("Validate view took: " + latency + "ms");
		}

	}

	public List<ValidationError> validateResource(Resource resource,
			IInternalHttpServiceExecutionContext context) throws Exception {

		View view = View.create(resource.getModel());
		
		ValidationContext validationContext = new ValidationContext() {
			public void log(String msg) {
				logger.debug(view.toRdfXml());
			}
		};
		
		// Views are validated as persisting unless the request only asks to execute the view.
		validationContext.setPersisting(!ViewPostRequest.isExecutionRequest(context));
		
		view.validate("view", validationContext);
		
		return ViewValidationError.create(validationContext.getErrors());
	}
	
	protected Resource getViewResource(IInternalHttpServiceExecutionContext httpContext) throws Exception{
		
		HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest) httpContext.getRequest();

		String requestURI = RequestUtils.getRequestURI(request);

		Model model = RRS30.createModel();
		try {
			// Any failure in this block, in reading or in re-setting the body, becomes a
			// bad-request error with a fixed message, and the original exception is not passed on.
			byte[] bytes = httpContext.getJFSServices(null)
					.getRequestContentBytes();
			// The request URI is the base for relative URIs in the body, which lets the view be
			// looked up under that same URI below.
			model.read(new ByteArrayInputStream(bytes), requestURI, null);

			// Put the already consumed body back so the request can be read again
			HttpEntity httpEntity = new InputStreamEntity(
					new ByteArrayInputStream(bytes), bytes.length);

			request.setEntity(httpEntity);
		} catch (Exception e) {
			throw RRSException.newBadRequestException(Messages.ViewPostRequest_0);
		}

		return model.getResource(requestURI);
	}
}
