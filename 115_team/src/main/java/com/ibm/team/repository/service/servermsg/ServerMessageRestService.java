package com.ibm.team.repository.service.servermsg;

import com.ibm.juno.core.filters.DateFilter;
import com.ibm.juno.server.Redirect;
import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;
import com.ibm.juno.server.annotation.Attr;
import com.ibm.juno.server.annotation.Content;
import com.ibm.juno.server.annotation.HasParam;
import com.ibm.juno.server.annotation.Param;
import com.ibm.juno.server.annotation.PathRemainder;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.converters.Traversable;
import com.ibm.juno.server.labels.BeanDescription;
import com.ibm.juno.server.labels.ResourceOptions;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.Version;
import com.ibm.team.repository.service.AdminGuard;
import com.ibm.team.repository.service.JazzDefaultRestResource;
import com.ibm.team.repository.service.JazzRestResourceUtils;
import com.ibm.team.repository.service.servermsg.dto.ActiveServerMessages;
import com.ibm.team.repository.service.servermsg.dto.CreateServerMessage;
import com.ibm.team.repository.service.servermsg.dto.ServerMessage;

import java.io.InputStream;
import java.util.Map;

@RestResource(
	messages="nls/ServerMessageRestService",
	path="/serverMessages",
	properties={
		@Property(name="RestServlet.allowMethodParam", value="true"),
		@Property(name="HtmlSerializer.uriAnchorText", value="lastToken"),
		@Property(name="HtmlDocSerializer.links", value="{options:'?method=OPTIONS',doc:'doc',active:'active'}"),
		@Property(name="HtmlSerializer.title", value="$L{title}")
	},
	defaultRequestHeaders={"Content-Type: text/json"},
	filters=DateFilter.ISO8601DTZ.class
)
public class ServerMessageRestService extends JazzDefaultRestResource implements IServerMessageRestService {

	private static final long serialVersionUID = 1L;
	
	// NLS messages
	private static final String NLS_MessageNotFound = "RestResource.MessageNotFound";

	/**
	 * [GET /] - Return all server messages.
	 * 
	 * @param activeOnly Only return active messages.
	 * @param maxCount Max number of messages to return.
	 * @param subType Server message sub-type.
	 * @return The messages.
	 */
	@RestMethod(name="GET", path="/", rc=200)
	public Object getAllMessages(RestRequest req, RestResponse res, @HasParam("activeOnly") boolean activeOnly, @Param("maxCount") int maxCount, @Param("subType") String subType) throws Exception {
		
		IServerMessageService sms = getServerMessageService();
		
		// Clients older than 4.0.3 get the active messages in the pre-4.0.3 form.
		Map<String,Version> versions = JazzRestResourceUtils.getClientVersions(req);
		// The version is looked up under the foundation component's key; a request that reports no
		// version for it gets the current form below.
		Version v = versions.get("com.ibm.team.jazz.foundation");
		// Only clients that report a version below 4.0.3 take this branch.
		if (v != null && ! v.isAtLeast(new int[]{4, 0, 3})) {
			ActiveServerMessages m = getServerMessageService().getActiveServerMessages();
			// A missing If-Modified-Since header yields -1, which is below any creation time, so
			// the full body is sent.
			long headerDate = req.getDateHeader("If-Modified-Since");
			// Anything created at or before the client's cached date answers 304 with no body;
			// this check repeats the one in getActiveMessages.
			if (headerDate >= m.getCreateTime().getTime()) {
				res.setStatus(304);
				return null;
			}
			return m.toPre403();
		}
		
		// sms was fetched above and is used only on this path, for clients that are new enough or
		// report no version.
		return sms.getMessages(activeOnly, maxCount, subType);
	}

	/**
	 * [GET /id] - Return the message that corresponds to the specified UUID.
	 * 
	 * @param uuid The UUID of the server message.
	 * @return The server message.
	 * @throws Exception
	 */
	@RestMethod(name="GET", path="/{uuid}/*", converters=Traversable.class, rc={200,404})
	public ServerMessage getMessage(RestRequest req, @Attr("uuid") UUID uuid) throws Exception {
		try {
			return getServerMessageService().getMessage(uuid);
		} catch (ItemNotFoundException e) {
			// The service reports a missing message as ItemNotFoundException; it is mapped to a
			// 404 with a localized text.
			throw new RestException(404, req.getMessage(NLS_MessageNotFound));
		}
	}

	/**
	 * [GET /active] - Return the active messages.
	 * 
	 * @return The active messages.
	 * @throws Exception
	 */
	@RestMethod(name="GET", path="/active", rc={200,304})
	public ActiveServerMessages getActiveMessages(RestRequest req, RestResponse res) throws Exception {
		ActiveServerMessages m = getServerMessageService().getActiveServerMessages();
		long headerDate = req.getDateHeader("If-Modified-Since");
		// A message created after the header date makes this false, so the client gets the full
		// list again.
		if (headerDate >= m.getCreateTime().getTime()) {
			res.setStatus(304);
			return null;
		}
		return m;
	}

	/**
	 * [GET /doc] - Return the javadoc.
	 * @param res Response object
	 * @param docPath The doc path.
	 * @return The message javadoc.
	 * @throws Exception
	 */
	@RestMethod(name="GET", path="/doc/*")
	public InputStream getJavadoc(RestResponse res, @PathRemainder String docPath) throws Exception {
		// An empty remainder redirects to the package's doc start page instead of looking up a
		// resource named by the empty string.
		if (docPath.isEmpty()) {
			res.sendRedirect("serverMessages/doc/package2.html");
			return null;
		}

		// The path must be checked before lookup, so that a request cannot climb out of this
		// class's package.
		if (! isRelativeDocPath(docPath))
			throw new RestException(404, docPath);

		InputStream is = null;
    	is = ServerMessageRestService.class.getResourceAsStream(docPath);
    	// getResourceAsStream returns null for a missing resource; that is reported as 404 with
    	// the requested path.
    	if (is == null)
    		throw new RestException(404, docPath);

		return is;
	}

	/**
	 * [POST /] - Create a new message.
	 */
	@RestMethod(name="POST", path="/", guards=AdminGuard.class, rc={200,302})
	public Redirect createMessage(RestResponse res, @Content CreateServerMessage cm) throws Exception {
		ServerMessage m = getServerMessageService().createMessage(cm);
		// The redirect points at the new message's UUID relative to this resource, which gives the
		// 302 listed in rc.
		return new Redirect(m.getItemId().getUuidValue());
	}

	/**
	 * [PUT /id] - Update the specified message.
	 */
	@RestMethod(name="PUT", path="/{uuid}", guards=AdminGuard.class, rc={200,404})
	public ServerMessage updateMessage(RestRequest req, RestResponse res, @Attr("uuid") UUID uuid, @Content CreateServerMessage cm) throws Exception {
		try {
			return getServerMessageService().updateMessage(uuid, cm);
		} catch (ItemNotFoundException e) {
			throw new RestException(404, req.getMessage(NLS_MessageNotFound));
		}
	}

	/**
	 * [DELETE /] - Delete all messages.
	 */
	@RestMethod(name="DELETE", path="/", guards=AdminGuard.class, rc={200})
	public String deleteAllMessages(RestRequest req) throws Exception {
		try {
			getServerMessageService().deleteAllMessages();
			return "OK";
		} catch (ItemNotFoundException e) {
			// Deleting all messages uses the same not-found mapping as the single-item methods.
			throw new RestException(404, req.getMessage(NLS_MessageNotFound));
		}
	}

	/**
	 * [DELETE /id] - Delete the specified message.
	 */
	@RestMethod(name="DELETE", path="/{uuid}", guards=AdminGuard.class, rc={200,404})
	public String deleteMessage(RestRequest req, @Attr("uuid") UUID uuid) throws Exception {
		try {
			getServerMessageService().deleteMessage(uuid);
			return "OK";
		} catch (ItemNotFoundException e) {
			throw new RestException(404, req.getMessage(NLS_MessageNotFound));
		}
	}

	/**
	 * [CANCEL /id] - End the server message.
	 */
	@RestMethod(name="CANCEL", path="/{uuid}", guards=AdminGuard.class, rc={200,404})
	public String cancelMessage(RestRequest req, @Attr("uuid") UUID uuid) throws Exception {
		try {
			getServerMessageService().cancelMessage(uuid);
			return "OK";
		} catch (ItemNotFoundException e) {
			throw new RestException(404, req.getMessage(NLS_MessageNotFound));
		}
	}

	/**
	 * Returns OPTIONS information for this resource.
	 * 
	 * @return OPTIONS information for this resource.
	 */
	@RestMethod(name="OPTIONS", path="/*")
	public ResourceOptions doOptions(RestRequest req) {
		return new Options(req);
	}

	// This is an inner class so that super can be given the enclosing resource through
	// ServerMessageRestService.this.
	public class Options extends ResourceOptions {
		private RestRequest req;

		Options(RestRequest req) {
			super(ServerMessageRestService.this, req);
			this.req = req;
		}

		@Override /* ResourceOptions */
		public BeanDescription getBeanDTO() {
			return new BeanDescription(ServerMessage.class);
		}

		@Override /* ResourceOptions */
		public String getExamplePostContent() {
			return "https://localhost:9443/jazz/serverMessages?method=POST&content={description:'Test message',startDate:'2012-01-01T12:30:45Z',endDate:'2013-01-01T12:30:45Z'}";
		}
		
		@Override /* ResourceOptions */
		public String[] getOtherNotes() {
			// The notes text is split at each period and the whitespace after it, so "A. B."
			// yields the entries "A" and "B".
			return req.getMessage("otherNotes").split("\\.\\s*");
		}
	}



	/**
	 * Returns the server message service.
	 * 
	 * @return The server message service.
	 */
	private IServerMessageService getServerMessageService() {
		return getService(IServerMessageService.class);
	}

	/**
	 * Returns true if the doc path stays below this class's package.
	 */
	private static boolean isRelativeDocPath(String path) {
		// Backslashes are made slashes first so that "..\\x" is caught by the same segment check
		// as "../x".
		String p = path.replace('\\', '/');
		// A leading slash would make getResourceAsStream resolve from the classpath root instead
		// of this package.
		if (p.startsWith("/"))
			return false;
		// Only a whole ".." segment is refused; names such as "a..b" are allowed.
		for (String segment : p.split("/"))
			if (segment.equals(".."))
				return false;
		return true;
	}
}
