/*
 * Serves an HTTP endpoint for the server's mail facility. GET and HEAD both build an in-memory RDF
 * description of the mailer and write it as RDF/XML. POST relays a raw message from the request
 * body through the mailer service. PUT and DELETE are refused with 405. POST runs its checks in a
 * fixed order: not an application, public URL set, admin audit recorded, OAuth consumer present,
 * mail enabled. Only after all of them pass does it send, and each failure maps to its own status
 * code.
 */
package com.ibm.team.jfs.mail.service.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.common.namespace.JazzFoundationNamespace;
import com.ibm.team.jfs.common.namespace.NamespacedName;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.mail.service.IMailerRestService;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.MailSender;
import com.ibm.team.repository.service.NotOnWhitelistException;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.mail.AuthenticationFailedException;
import javax.mail.SendFailedException;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements POST for send-mail service
 *
 */
public class MailerRestService extends TeamRawService implements
		IMailerRestService {

	// content types
	private static final String CT_RDF_XML = "application/rdf+xml";

	// constants
	private static final String HTTP_CONTENT_TYPE = "Content-Type";
	private static final String SVC_NAME = "Mailer";
	/**
	 * Literal values for the status property; doGetOrHead picks one from isMailEnabled.
	 */
	private static final String SVC_ENABLED = "running";
	private static final String SVC_DISABLED = "disabled";

	// audit details
	private static final String AUDIT_SEND_MAIL = Messages.getString("MailerRestService.auditSendMail");
	
	/**
	 * An exception will be thrown to indicate if the client is not in oauth mode
	 * 
	 */
	private void assertTrustedOAuthConsumer () throws PermissionDeniedException{
		// Passes whenever the OAuth provider reports any non-null current consumer key. Otherwise
		// the PermissionDeniedException it throws becomes a 403 in perform_POST.
		IOAuthProviderService service = (IOAuthProviderService) getService(IOAuthProviderService.class);
		String consumerKey = service.getCurrentConsumer();
		if (consumerKey != null){
			return;
		}		
		throw new PermissionDeniedException("");
	}

	/**
	 * Builds the property from the namespaced name's string form and attaches the value as a plain
	 * literal on the given resource.
	 */
	private void addProperty(Resource resource, Model model, NamespacedName propName, String propValue) {
		resource.addProperty(model.createProperty(propName.toString()), propValue);
	}

	protected void doGetOrHead(HttpServletResponse response) throws IOException{
		try {
			// If the public URL is unset, the JfsHttpException caught below becomes sendError with
			// its own status and message, before any header or body is written.
			HttpResourceUtil.assertPublicUrlIsSet(getService(IServerDescriptionService.class));
			IMailerService mailerService = getService(IMailerService.class);

			// create the model and add the resource to it
			Model model = ModelFactory.createMemModelMaker().createFreshModel();

			// The description is an anonymous resource; all service properties hang off it.
			Resource description = model.createResource();

			MailSender defaultSender = mailerService.getDefaultSender();
			if (defaultSender != null) {
				Resource sender = model.createResource();
				// A missing from or reply-to address becomes an empty literal, so both sender
				// properties are present whenever a default sender exists.
				String from = (null == defaultSender.getFrom() ? new String(): defaultSender.getFrom().toString());
				String replyTo = (null == defaultSender.getReplyTo() ? new String(): defaultSender.getReplyTo().toString());

				// Links the sender as a nested anonymous resource rather than flattening its
				// fields onto the description.
				model.add(description, model.createProperty(JazzFoundationNamespace.SVC_DEFAULT_SENDER.toString()), sender);
				addProperty(sender, model, JazzFoundationNamespace.SVC_DEFAULT_SENDER_FROM, from);				
				addProperty(sender, model, JazzFoundationNamespace.SVC_DEFAULT_SENDER_REPLY_TO, replyTo);
			}

			if (mailerService.isMailEnabled()) {
				addProperty(description, model, JazzFoundationNamespace.SVC_STATUS, SVC_ENABLED);
			}
			else {
				addProperty(description, model, JazzFoundationNamespace.SVC_STATUS, SVC_DISABLED);
			}

			// add service details
			addProperty(description, model, JazzFoundationNamespace.SVC_SERVICE, SVC_NAME);

			// queued count (not implemented)
			addProperty(description, model, JazzFoundationNamespace.SVC_QUEUED, Integer.toString(0));

			// add namespaces
			Map<String, String> nsMap = new HashMap<String, String>();

			nsMap.put("jfs", "http://galbenia.net/xmlns/foundation/1.0/");

			// write the model to responses
			response.setHeader(HTTP_CONTENT_TYPE, CT_RDF_XML);
			model.write(response.getOutputStream(), "RDF/XML-ABBREV");
		}
		catch (JfsHttpException e) {
			response.sendError(e.getStatusCode(), e.getMessage());
		}

	}	

	@Override	
	public void perform_DELETE(String uri, HttpServletRequest i_req,
			HttpServletResponse i_rsp) throws IOException {
		// This endpoint is read-only apart from POST, so DELETE gets 405.
		i_rsp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	@Override
	public void perform_GET(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// GET and HEAD share one builder and produce the same headers and output.
		doGetOrHead(response);
	}

	@Override
	public void perform_HEAD(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		doGetOrHead(response);
	}

	@Override
	public void perform_POST(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		IServerDescriptionService descSvc = getService(IServerDescriptionService.class);
		// When this server is an application rather than the one hosting mail, POST is refused
		// with 405 before any check or send.
		if (descSvc.isThisApplication()) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, Messages.getString("MailerRestService.error.notAllowedOnApplication"));
			return;
		}

		// parseBoolean yields true only for "true" in any case; a missing parameter or "yes" gives
		// false.
		boolean force = Boolean.parseBoolean(request.getParameter("force"));

		try {
			HttpResourceUtil.assertPublicUrlIsSet(descSvc);
			// Records the send-mail audit entry under this class's simple name before the OAuth
			// consumer is verified.
			getService(IPermissionService.class).auditJazzAdmins(
					getClass().getSimpleName(),
					AUDIT_SEND_MAIL);
			assertTrustedOAuthConsumer();
			// send the email
            IMailerService mailerService = getService(IMailerService.class);
            // The force flag chooses sendRawMail, otherwise sendRawMailAllOrNone. The same flag
            // decides below how a whitelist rejection is reported.
            if (mailerService.isMailEnabled()) {
            	if (force) {
            		mailerService.sendRawMail(request.getInputStream());
            	} else {
            		mailerService.sendRawMailAllOrNone(request.getInputStream());
            	}

            	// Success returns 200 with an empty body.
            	response.setStatus(HttpServletResponse.SC_OK);
            }
			else {
	            // If mail is disabled, nothing is read from the request and 503 is returned.
	            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			}			
        } catch (NotOnWhitelistException e) {
        	// With force, a whitelist rejection is still a 200, with the exception message as
        	// plain text. The writer is closed in finally even if print fails.
        	if (force) {
        		try {
        			response.setHeader(HTTP_CONTENT_TYPE, ContentTypes.CT_TEXT_PLAIN);
        			response.getWriter().print(e.getMessage());
        			response.setStatus(HttpServletResponse.SC_OK);       			
        		} finally {
        			response.getWriter().close();
        		}
        	} else {
        		String msg;
                // A null exception message falls back to the localized not-on-whitelist text.
                if (e.getMessage() == null)
                    msg = Messages.getString("MailerRestService.error.notSendNotInWhiteList");
                else
                    msg = e.getMessage();
                Map<String, String> header = new HashMap<String, String>();
                // The header name is the exception's class name. The value is the message
                // URL-encoded in UTF-8, so "not allowed" becomes "not+allowed".
                header.put(e.getClass().getName(), URLEncoder.encode(msg, HttpUtil.CharsetEncoding.UTF8.toString()));
                // Without force, the rejection is serialized as a 412 text error carrying that
                // header.
                ServerHttpUtil.serializeError(request, response, e, new Integer(HttpServletResponse.SC_PRECONDITION_FAILED), HttpUtil.MediaType.TEXT, header);
        	}
        } catch (PermissionDeniedException e1) {
            // Raised by the OAuth check, or by any earlier step that throws it.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } catch (ParseException e) {
        	// A malformed message is the client's fault: 400 with the parser's message.
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (SendFailedException e) {
        	// Send and mail-server authentication failures are both reported as 502, since the
        	// outgoing mail server failed.
        	response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
        } catch (AuthenticationFailedException e) {
			response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
        } catch (JfsHttpException e) {
        	response.sendError(e.getStatusCode(), e.getMessage());
		} catch (Exception e) {
			// Any other failure is logged with its stack trace and answered with 500.
			getLog().error(Messages.getString("MailerRestService.error.send-mail"), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	@Override
	public void perform_PUT(String uri, HttpServletRequest i_req,
			HttpServletResponse i_rsp) throws IOException {
		// PUT is refused the same way as DELETE.
		i_rsp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}
}
