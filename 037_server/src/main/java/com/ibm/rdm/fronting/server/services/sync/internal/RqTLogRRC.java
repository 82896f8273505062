package com.ibm.rdm.fronting.server.services.sync.internal;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One change of a requirement in the repository that is to be sent to ReqPro: the requirement's
 * URI, when it was created and last modified, its project and content type, and what happened to
 * it.
 */
public class RqTLogRRC {

	/** Names of the query result bindings a change is read from. */
	private static final String BINDING_RESOURCE = "resource";
	private static final String BINDING_MODIFIED = "modified";
	private static final String BINDING_CREATED = "created";
	private static final String BINDING_RESOURCE_CONTEXT = "resourceContext";
	private static final String BINDING_CONTENT_TYPE = "contentType";

	private String uri;
	private String modified;
	private String created;
	private String resourceContext;
	private String contentType;
	private RqChangeHandler.Action action;

	/**
	 * A change of the requirement at uri in the project with the given id, modified at the given
	 * date (JFS date format).
	 */
	public RqTLogRRC(String uri, String projectId, String lastModifiedDate) {
		this.uri = uri;
		// The project area URL is built from the id, so id abc gives <project areas URL>/abc.
		// created and contentType stay null.
		this.resourceContext = RqUtils.getJFSProjectAreasURL() + "/" + projectId;
		this.modified = lastModifiedDate;
		this.action = RqChangeHandler.Action.UPDATE;
	}

	/**
	 * A change read from one result of the modified requirements query:
	 * <code>&lt;result&gt;&lt;binding name=".."&gt;&lt;uri&gt;..&lt;/uri&gt; or &lt;literal&gt;..&lt;/literal&gt;&lt;/binding&gt;...&lt;/result&gt;</code>.
	 */
	public RqTLogRRC(Node result) {
		NodeList bindings = result.getChildNodes();
		for (int i = 0; i < bindings.getLength(); i++) {
			Node binding = bindings.item(i);
			// A binding is matched by local name when the DOM is namespace-aware and by node name
			// otherwise. All other children, text included, are skipped.
			if (binding.getNodeType() != Node.ELEMENT_NODE || !"binding".equals(binding.getLocalName() != null ? binding.getLocalName() : binding.getNodeName())) {
				continue;
			}
			String name = ((Element) binding).getAttribute("name");
			// Values are trimmed so that whitespace around the uri or literal element is not kept.
			// A binding named twice keeps its last value, an unknown name is ignored, and a
			// missing binding leaves its field null.
			String value = binding.getTextContent() == null ? null : binding.getTextContent().trim();
			if (BINDING_RESOURCE.equals(name)) {
				uri = value;
			} else if (BINDING_MODIFIED.equals(name)) {
				modified = value;
			} else if (BINDING_CREATED.equals(name)) {
				created = value;
			} else if (BINDING_RESOURCE_CONTEXT.equals(name)) {
				resourceContext = value;
			} else if (BINDING_CONTENT_TYPE.equals(name)) {
				contentType = value;
			}
		}
		// Every result of this query counts as an update.
		this.action = RqChangeHandler.Action.UPDATE;
	}

	/**
	 * The deletion of the resource at the given URI, made now. The resource is read while it
	 * still exists to learn its content type.
	 */
	public RqTLogRRC(String uri) throws Exception {
		this.uri = uri;
		// A deletion is dated at construction time, in the query date format.
		this.modified = RqUtils.getJFSQueryDate(new Date());
		this.action = RqChangeHandler.Action.DELETE;

		// The GET has to happen while the resource still exists. No response, or any status other
		// than 200, leaves contentType null.
		HttpResponse response = RqRESTInternal.Resource.doGetInternal(uri,
				new RqInternalRequestPacket(new BasicHeader("Accept", "*"))); //$NON-NLS-1$ //$NON-NLS-2$
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			Header header = response.getFirstHeader("Content-Type"); //$NON-NLS-1$
			if (header == null && response.getEntity() != null) {
				header = response.getEntity().getContentType();
			}
			if (header != null) {
				String value = header.getValue();
				// Parameters after the first semicolon are dropped, so text/xml; charset=UTF-8
				// gives text/xml.
				int parameters = value.indexOf(';');
				contentType = (parameters > -1 ? value.substring(0, parameters) : value).trim();
			}
		}
	}

	public String getURI() {
		return uri;
	}

	public String getModified() {
		return modified;
	}

	/** The creation date, or null when it is not known. */
	public String getCreated() {
		return created;
	}

	/** The URL of the project area the requirement belongs to. */
	public String getResourceContext() {
		return resourceContext;
	}

	public String getContentType() {
		return contentType;
	}

	public RqChangeHandler.Action getAction() {
		return action;
	}
}
