package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The project service document lists the resources a project keeps in the project resources
 * storage area (recent feeds, tag counts, ...) by name. Each project has at most one, stored in that
 * storage area under the project's id followed by "-services", in the format the project service
 * document service answers with:
 * &lt;ProjectServiceDocument&gt;&lt;service name="..." url="..."/&gt;...&lt;/ProjectServiceDocument&gt;.
 */
public class ServiceDocumentUtil {

	private static final String DOCUMENT_SUFFIX = "-services"; //$NON-NLS-1$
	private static final String CONTENT_TYPE = "application/xml"; //$NON-NLS-1$
	private static final String OWNING_CONTEXT_HEADER = "net.galbenia.jfs.owning-context"; //$NON-NLS-1$
	private static final String SERVICE_ELEMENT = "service"; //$NON-NLS-1$

	private ServiceDocumentUtil() {
	}

	/**
	 * @return the URL of the project's service document, or null when the project has none
	 */
	public static String getProjectServiceDocument(String projectUrl, IInternalHttpServiceExecutionContext context)
			throws Exception {
		if (projectUrl == null) {
			return null;
		}
		// Project ".../_abc" gives front side URL + "/" + project resources name +
		// "/_abc-services".
		String documentUrl = getProjectServiceDocumentUrl(projectUrl);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		// HEAD on the storage location. Any status other than 200, errors included, gives null
		// rather than an exception.
		HttpResponse response = httpClient.headResource(getProjectResourcesLocation(documentUrl), context.getRequest());
		try {
			return response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK ? documentUrl : null;
		} finally {
			httpClient.finalizeResponse(response);
		}
	}

	/**
	 * @return the resources the service document lists, by name, in document order; an empty map
	 *         when the document does not exist
	 */
	public static Map<String, String> getProjectServiceMap(String projectServiceDocumentUrl,
			IInternalHttpServiceExecutionContext context) throws Exception {
		Map<String, String> services = new LinkedHashMap<String, String>();
		Document document = readDocument(projectServiceDocumentUrl, new String[1], context);
		if (document != null) {
			// Takes "service" elements at any depth below the root. A missing attribute reads as
			// the empty string.
			NodeList elements = document.getDocumentElement().getElementsByTagName(SERVICE_ELEMENT);
			for (int i = 0; i < elements.getLength(); i++) {
				Element service = (Element) elements.item(i);
				// A repeated name keeps the position of its first entry and the url of its last.
				services.put(service.getAttribute("name"), service.getAttribute("url")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return services;
	}

	/**
	 * @return the URL of each project's service document by project URL, for the projects
	 *         (archived ones included) that have one
	 */
	public static Map<String, String> getServiceMap(IInternalHttpServiceExecutionContext context) throws Exception {
		Map<String, String> serviceMap = new LinkedHashMap<String, String>();
		IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
		List<JFSProjectAreaResource> projectAreas = projectAreaService.getProjectAreasIncludeArchived(context);
		// No project areas gives an empty map.
		if (projectAreas == null) {
			return serviceMap;
		}
		for (JFSProjectAreaResource projectArea : projectAreas) {
			// One HEAD request per project area, archived ones included.
			String documentUrl = getProjectServiceDocument(projectArea.getUrl(), context);
			if (documentUrl != null) {
				serviceMap.put(projectArea.getUrl(), documentUrl);
			}
		}
		return serviceMap;
	}

	/**
	 * The project's service document without the entries whose project resource no longer exists
	 * in the project resources storage area (e.g. system resources of the earlier release deleted
	 * by the migration); entries pointing elsewhere are kept. The stored document is not changed.
	 * 
	 * @return the document's text, or null when the document does not exist
	 */
	public static String deletRRC20ObsoleteEntries(String projectUrl, String projectServiceDocumentUrl,
			IInternalHttpServiceExecutionContext context) throws Exception {
		Document document = readDocument(projectServiceDocumentUrl, new String[1], context);
		if (document == null) {
			return null;
		}
		String projectResourcesPath = "/" + RRCConstants.Service.ProjectResources.getName() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		Map<String, String[]> services = new LinkedHashMap<String, String[]>();
		NodeList elements = document.getDocumentElement().getElementsByTagName(SERVICE_ELEMENT);
		for (int i = 0; i < elements.getLength(); i++) {
			Element service = (Element) elements.item(i);
			String url = service.getAttribute("url"); //$NON-NLS-1$
			// Only entries inside the project resources area are checked. Any other entry is kept
			// without a request.
			if (url.contains(projectResourcesPath)) {
				HttpResponse response = httpClient.headResource(getProjectResourcesLocation(url), context.getRequest());
				try {
					int status = response.getStatusLine().getStatusCode();
					// Only 404 and 410 drop an entry. Any other status, errors included, keeps it.
					if (status == HttpServletResponse.SC_NOT_FOUND || status == HttpServletResponse.SC_GONE) {
						// The finally block still releases the response when the entry is skipped.
						continue;
					}
				} finally {
					httpClient.finalizeResponse(response);
				}
			}
			services.put(service.getAttribute("name"), new String[] { url, service.getAttribute("description") }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The result is rebuilt from the kept entries. Attributes other than name, url and
		// description are not carried over.
		return serialize(projectUrl, services);
	}

	/**
	 * Registers a project resource under its name in the project's service document, replacing an
	 * entry of the same name; the document is created with the first entry.
	 * 
	 * @param projectUrl the project the resource belongs to
	 */
	public static void addProjectResource(String resourceUrl, String name, String description, String projectUrl,
			IInternalHttpServiceExecutionContext context) throws Exception {
		String documentUrl = getProjectServiceDocumentUrl(projectUrl);
		// Receives the ETag of the document as read. It is sent with the PUT below.
		String[] etag = new String[1];
		Document document = readDocument(documentUrl, etag, context);
		Map<String, String[]> services = new LinkedHashMap<String, String[]>();
		if (document != null) {
			NodeList elements = document.getDocumentElement().getElementsByTagName(SERVICE_ELEMENT);
			for (int i = 0; i < elements.getLength(); i++) {
				Element service = (Element) elements.item(i);
				services.put(service.getAttribute("name"), new String[] { service.getAttribute("url"), //$NON-NLS-1$ //$NON-NLS-2$
						service.getAttribute("description") }); //$NON-NLS-1$
			}
		}
		// A known name is replaced in place. A new name is added at the end.
		services.put(name, new String[] { resourceUrl, description });
		String content = serialize(projectUrl, services);

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(OWNING_CONTEXT_HEADER, projectUrl);
		HttpResponse response;
		// With no document, it is posted to the storage area under "<id>-services". Otherwise it
		// is put with the read ETag, or "*" when the read returned none.
		if (document == null) {
			response = httpClient.postResource(Config.getInstance().getJFSStorageUrl()
					+ RRCConstants.Service.ProjectResources.getNamespace(), content, CONTENT_TYPE,
					lastSegment(documentUrl), context.getRequest(), headers);
		} else {
			response = httpClient.putResource(getProjectResourcesLocation(documentUrl), content, CONTENT_TYPE,
					etag[0] == null ? "*" : etag[0], context.getRequest(), headers); //$NON-NLS-1$
		}
		int status;
		try {
			status = response.getStatusLine().getStatusCode();
			// 409 and 412 are let through to the retry below. Any other status besides 200 and 201
			// throws. The response is released either way.
			if (status != HttpServletResponse.SC_OK && status != HttpServletResponse.SC_CREATED
					&& status != HttpServletResponse.SC_CONFLICT && status != HttpServletResponse.SC_PRECONDITION_FAILED) {
				throw new UnexpectedResponseException(response);
			}
		} finally {
			httpClient.finalizeResponse(response);
		}
		// Every retry reads the document and its ETag again. Retrying goes on as long as the
		// storage keeps answering 409 or 412.
		if (status == HttpServletResponse.SC_CONFLICT || status == HttpServletResponse.SC_PRECONDITION_FAILED) {
			// changed or created meanwhile: start over from the stored document
			addProjectResource(resourceUrl, name, description, projectUrl, context);
		}
	}

	/**
	 * Maps the front side URL of a project resource to its storage location by the last path
	 * segment: ".../project-resources/abc" gives JFS storage URL + project resources storage area
	 * + "/abc". A query is not part of the location.
	 */
	public static String getProjectResourcesLocation(String projectResourceUrl) {
		return Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.ProjectResources.getNamespace() + "/" //$NON-NLS-1$
				+ lastSegment(projectResourceUrl);
	}

	private static String getProjectServiceDocumentUrl(String projectUrl) {
		return Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.ProjectResources.getName() + "/" //$NON-NLS-1$ //$NON-NLS-2$
				+ lastSegment(projectUrl) + DOCUMENT_SUFFIX;
	}

	/**
	 * @return the document, or null when it does not exist (404, 410); etag[0] receives its ETag
	 */
	private static Document readDocument(String documentUrl, String[] etag, IInternalHttpServiceExecutionContext context)
			throws Exception {
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse response = httpClient.getResource(getProjectResourcesLocation(documentUrl), context.getRequest());
		try {
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpServletResponse.SC_NOT_FOUND || status == HttpServletResponse.SC_GONE) {
				return null;
			}
			if (status != HttpServletResponse.SC_OK) {
				throw new UnexpectedResponseException(response);
			}
			// Stays null when the response has no ETag header.
			etag[0] = response.getFirstHeader("ETag") == null ? null : response.getFirstHeader("ETag").getValue(); //$NON-NLS-1$ //$NON-NLS-2$
			// Parsed before the finally block releases the response.
			return XMLUtil.parse(response.getEntity().getContent());
		} finally {
			httpClient.finalizeResponse(response);
		}
	}

	/**
	 * Entries are written in map order, with all values XML escaped. A null or empty description
	 * leaves out the attribute.
	 */
	private static String serialize(String projectUrl, Map<String, String[]> services) {
		StringBuilder document = new StringBuilder();
		document.append("<ProjectServiceDocument\n") //$NON-NLS-1$
				.append("\txmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n") //$NON-NLS-1$
				.append("\txmlns=\"http://www.ibm.com/xmlns/prod/jazz/requirements/1.0/\">\n") //$NON-NLS-1$
				.append("\t<rdfs:label>").append(XMLUtil.escapeStringForXML(projectUrl)).append("</rdfs:label>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (Map.Entry<String, String[]> service : services.entrySet()) {
			document.append("\t<service name=\"").append(XMLUtil.escapeStringForXML(service.getKey())) //$NON-NLS-1$
					.append("\" url=\"").append(XMLUtil.escapeStringForXML(service.getValue()[0])); //$NON-NLS-1$
			String description = service.getValue()[1];
			if (description != null && description.length() > 0) {
				document.append("\" description=\"").append(XMLUtil.escapeStringForXML(description)); //$NON-NLS-1$
			}
			document.append("\"/>\n"); //$NON-NLS-1$
		}
		return document.append("</ProjectServiceDocument>").toString(); //$NON-NLS-1$
	}

	/**
	 * Drops the query, then takes the text after the last "/". "a/b/c?x=/y" gives "c", "a/b/"
	 * gives "", and text without "/" is returned whole.
	 */
	private static String lastSegment(String url) {
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
