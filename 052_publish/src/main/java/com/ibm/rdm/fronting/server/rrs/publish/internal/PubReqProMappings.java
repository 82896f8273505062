/*
 * Produces a ds:dataSource document that maps ReqPro projects, and their requirement GUIDs, to the
 * RRC projects they were migrated into. buildReqProMappings reads the migrated projects feed and
 * branches on size. With -1, buildAllMappings writes every project and fetches each one's GUID map
 * as a DOM. With a positive size, buildPagedMappings sorts the projects by guid, picks one from
 * the request parameter, and streams that project's GUID map through a SAX parser given size, pos
 * and the next project. size, pos and request are fixed at construction.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubReqProMappings {

	/**
	 * Query parameter that picks, by trimmed guid, which project a paged request starts from.
	 */
	public static final String REQ_PRO_PRJ_GUID_PARAM_NAME = "reqproPrjGuid";
	private static final String EMPTY_STR = "";
	
	/**
	 * Holder for one migrated project: the ReqPro name and guid, plus the RRC project URL that
	 * received its requirements. It has no setters.
	 */
	public static class ReqProProject {
		private String name;
		private String guid;
		private String url;
		
		public ReqProProject(String name, String guid, String url) {
			this.name = name;
			this.guid = guid;
			this.url = url;
		}
		
		public String getName() {
			return name;
		}

		public String getGuid() {
			return guid;
		}
		
		public String getUrl() {
			return url;
		}

	}
	
	/**
	 * -1 turns paging off; any other value must be positive or buildReqProMappings throws. pos is
	 * only handed on to the parser.
	 */
	private int size = -1;
	private int pos = -1;
	private URLDisector request = null;

	public PubReqProMappings(int size, int pos, URLDisector request) {
		this.size = size;
		this.pos = pos;
		this.request = request;
	}

	/**
	 * Starts from an empty DOM with a ds:dataSource root, then reads the migrated projects feed. A
	 * missing feed, or one with no result nodes, returns the bare root.
	 */
	public final Document buildReqProMappings(PubResourceContext context) throws Exception {
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
				
		Element dataSourceElement = dom.createElement("ds:dataSource");
		dataSourceElement.setAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		dataSourceElement.setAttribute("xmlns:rrm", XmlNamespaces.RRMBase.getURL());
		dataSourceElement.setAttribute("xmlns:rm", "http://www.ibm.com/xmlns/rdm/rdf/");
		dom.appendChild(dataSourceElement);
		
		// retrieve all migrated ReqPro projects
		StringBuffer sb = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		sb.append("/reqpromigration/migratedprojects");
		Document migratedProjectsDOM = context.getResourceDocument(sb.toString());
		if (migratedProjectsDOM != null) {
			// Matching on local-name() lets the query ignore whatever prefixes the feed uses.
			NodeList _entryNodeList =  PublishServiceUtil.xPathQuery(migratedProjectsDOM, 
					"/*[local-name()='feed']/*[local-name()='entry']/*[local-name()='content']/*[local-name()='result']");  

			if (_entryNodeList == null || _entryNodeList.getLength() == 0) {
				return dom;
			}

			// For example, size -1 writes every project with all its mappings, size 20 goes to the
			// paged path for one project, and size 0 throws RRSException.
			if (size == -1) { // ignore paging
				buildAllMappings(context, dom, dataSourceElement, _entryNodeList);
			} else if (size > 0) {
				buildPagedMappings(context, dom, dataSourceElement, _entryNodeList);
			} else {
				throw new RRSException(String.format("Invalid value for the size parameter: %d", size));
			}
		}
		return dom;
	}
	
	/**
	 * Returns  the sorted list of ReqPro migrated projects
	 * 
	 * @param _entryNodeList -> the result nodes of the migrated projects feed 
	 */
	private List<ReqProProject> getSortedProjects(NodeList _entryNodeList) {
		// the goal is to have the results in consistent ordering so the descendants will be able to page it
		Map<String, ReqProProject> rPrjs = new HashMap<String, ReqProProject>(_entryNodeList.getLength());
		// Each result must pass the same shape checks as in buildAllMappings; a result that fails
		// a check is skipped, mostly with a warning.
		for (int i = 0; i < _entryNodeList.getLength(); i++) {
			Element _result = (Element) _entryNodeList.item(i);
			
			NodeList bindings = _result.getChildNodes();
			if (bindings == null || bindings.getLength() == 0) {
				continue;
			}
			List<Node> named = getNameChild(bindings, "binding");
			// Exactly three binding children are expected, and they are read by position: RRC
			// project, ReqPro guid, ReqPro name.
			if (named.size() != 3) {
				PublishService.logger.warn("Bindings do not match for project mapping");
				continue;
			}
			Node rrcPrj = named.get(0);
			Node reqProPrj = named.get(1);
			Node reqProPrjName = named.get(2);
			
			List<Node> uriList = getNameChild(rrcPrj.getChildNodes(), "uri");
			if (uriList.size() != 1) {
				PublishService.logger.warn("Uri element for the RRC project not found");
				continue;
			}
			Node uri = uriList.get(0);
			if (uri == null) {
				PublishService.logger.warn("No uri element for the RRC project");
				continue;
			}
			String rrcPrjUrl = uri.getTextContent();
			
			List<Node> guidLiteral = getNameChild(reqProPrj.getChildNodes(), "literal");
			if (guidLiteral.size() != 1) {
				PublishService.logger.warn("No guid element for the ReqPro project");
				continue;
			}
			List<Node> nameLiteral = getNameChild(reqProPrjName.getChildNodes(), "literal");
			if (nameLiteral.size() != 1) {
				PublishService.logger.warn("No name element for the ReqPro project");
				continue;
			}
			
			String guid = guidLiteral.get(0).getTextContent();
			// The guid drops its first and last characters, so a 5-character literal keeps its
			// middle 3; a literal shorter than 2 characters makes substring throw.
			ReqProProject rPrj = new ReqProProject(nameLiteral.get(0).getTextContent(), guid.substring(1, guid.length() - 1), rrcPrjUrl);
			// Keying by guid means a later result with the same guid replaces an earlier one.
			rPrjs.put(rPrj.getGuid(), rPrj);
		}
		
		// now sort it
		List<String> keys = new ArrayList<String>(rPrjs.keySet());
		// Sorting guids as strings gives the same order on every request, so a guid can mark where
		// the next page continues.
		Collections.sort(keys);
		List<ReqProProject> projects = new ArrayList<ReqProProject>(keys.size());
		for (String key : keys) {
			projects.add(rPrjs.get(key));
		}
		return projects;
	}

	private void buildPagedMappings(PubResourceContext context, Document dom, Element dataSourceElement, NodeList _entryNodeList) throws Exception {
		List<ReqProProject> rqProjects = getSortedProjects(_entryNodeList);
		if (rqProjects.size() == 0) {
			return;
		}
		
		// Without the parameter, the empty default keeps the first sorted project as the current
		// one.
		String prjGuid = request.getFirstValue(REQ_PRO_PRJ_GUID_PARAM_NAME, EMPTY_STR);
		
		ReqProProject currentProject = rqProjects.get(0);
		ReqProProject nextProject = rqProjects.size() > 1 ? rqProjects.get(1) : null;
		
		String currentPrjContext = currentProject.getUrl();
		
		// A guid that matches no project leaves the first project current; the map keys were
		// unique, so at most one project matches.
		if (!EMPTY_STR.equals(prjGuid)) { // user provided the project id
			for (int i = 0; i < rqProjects.size(); i++) {
				ReqProProject p = rqProjects.get(i);
				if (p.getGuid().equals(prjGuid)) {
					currentProject = p;
					currentPrjContext = currentProject.getUrl();
					// nextProject is null when the current project is the last one.
					nextProject = i + 1 < rqProjects.size() ? rqProjects.get(i + 1) : null;
				}
			}
		}
		
		// The parser receives dom, the root element, the current and next projects and the paging
		// values. A PageFullSAXException thrown during parsing is caught and only logged, so the
		// method returns normally with whatever was added so far.
		try {
			SAXParser saxDocumentBuilder = SAXParserUtil.getDocumentBuilder();
			PubReqProMappingsParser parser = new PubReqProMappingsParser(context.getExecutionContext().getRequest(), dom, dataSourceElement, currentProject, size, pos, nextProject);
			InputStream inputStream = getResponseStream(context, currentPrjContext);
			saxDocumentBuilder.parse(inputStream, parser);
		} catch (PubReqProMappingsParser.PageFullSAXException e) {
			PublishService.logger.debug("Page full");
		}
	}

	
	/**
	 * Unpaged path: walks the results in feed order with the same checks as getSortedProjects. It
	 * writes each as a migratedReqProProject, keeping the guid literal unstripped, then appends
	 * that project's requirement mappings.
	 */
	private void buildAllMappings(PubResourceContext context, Document dom, Element dataSourceElement, NodeList _entryNodeList)
			throws Exception {
		for (int i = 0; i < _entryNodeList.getLength(); i++) {
			Element _result = (Element) _entryNodeList.item(i);
			
			NodeList bindings = _result.getChildNodes();
			if (bindings == null || bindings.getLength() == 0) {
				continue;
			}
			List<Node> named = getNameChild(bindings, "binding");
			if (named.size() != 3) {
				PublishService.logger.warn("Bindings do not match for project mapping");
				continue;
			}
			Node rrcPrj = named.get(0);
			Node reqProPrj = named.get(1);
			Node reqProPrjName = named.get(2);
			
			List<Node> uriList = getNameChild(rrcPrj.getChildNodes(), "uri");
			if (uriList.size() != 1) {
				PublishService.logger.warn("Uri element for the RRC project not found");
				continue;
			}
			Node uri = uriList.get(0);
			if (uri == null) {
				PublishService.logger.warn("No uri element for the RRC project");
				continue;
			}
			String rrcPrjUrl = uri.getTextContent();
			
			List<Node> guidLiteral = getNameChild(reqProPrj.getChildNodes(), "literal");
			if (guidLiteral.size() != 1) {
				PublishService.logger.warn("No guid element for the ReqPro project");
				continue;
			}
			List<Node> nameLiteral = getNameChild(reqProPrjName.getChildNodes(), "literal");
			if (nameLiteral.size() != 1) {
				PublishService.logger.warn("No name element for the ReqPro project");
				continue;
			}
			
			Element reqProPrjElem = dom.createElement("rrm:migratedReqProProject");
			reqProPrjElem.setAttribute("rrm:title", nameLiteral.get(0).getTextContent());
			reqProPrjElem.setAttribute("rrm:guid", guidLiteral.get(0).getTextContent());
			reqProPrjElem.setAttribute("rrm:about", rrcPrjUrl);
			dataSourceElement.appendChild(reqProPrjElem);
			
			populateGuidMappings(context, dom, reqProPrjElem, rrcPrjUrl);
		}
	}
	
	/**
	 * Collects, in document order, the nodes whose local name equals name, ignoring any prefix;
	 * null or empty input gives an empty list.
	 */
	private static List<Node> getNameChild(NodeList sourceList, String name) {
		List<Node> list = new ArrayList<Node>();
		
		if (sourceList == null || sourceList.getLength() == 0 || name == null) {
			return list;
		}
		Node child = null;
		for (int i = 0; i < sourceList.getLength(); i++) {
			child = sourceList.item(i);
			if (child != null && name.equals(PublishServiceUtil.getLocalName(child))) {
				list.add(child);
			}
		}
		return list;
	}

	
	/**
	 * Fetches the guidsmap for one RRC project as a DOM and adds a migratedRequirement child for
	 * each GUIDMapEntry; a missing document, or one with no entries, adds nothing.
	 */
	private void populateGuidMappings(PubResourceContext context, Document dom, Element migratedProject, String rrcPrjUrl) throws Exception {
		// retrieve the GUID map of the requirements migrated into the given project
		StringBuffer sb = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		sb.append("/reqpromigration/guidsmap?resourceContext=");
		sb.append(rrcPrjUrl);
		Document migratedReqsDOM = context.getResourceDocument(sb.toString());
		if (migratedReqsDOM != null) {
			NodeList _entryNodeList =  PublishServiceUtil.xPathQuery(migratedReqsDOM, 
					"/*[local-name()='reqproMigrationGUIDMappings']/*[local-name()='GUIDMapEntry']");  

			if (_entryNodeList == null || _entryNodeList.getLength() == 0) {
				return;
			}
			for (int i = 0; i < _entryNodeList.getLength(); i++) {
				Element _result = (Element) _entryNodeList.item(i);
				// Per DOM, getAttribute yields an empty string for an absent attribute, so such
				// entries are still written with empty values.
				String guid = _result.getAttribute("reqproGUID");
				String rrcUrl = _result.getAttribute("rrcUrl");
				
				Element reqProReq = dom.createElement("rrm:migratedRequirement");
				reqProReq.setAttribute("rrm:about", rrcUrl);
				reqProReq.setAttribute("rrm:guid", guid);
				
				migratedProject.appendChild(reqProReq);
			}
			
		}
	}

	/**
	 * Requests the same guidsmap URL as populateGuidMappings, forwarding the incoming request, but
	 * returns the raw body stream so the paged path can parse it with SAX instead of loading a
	 * DOM.
	 */
	private InputStream getResponseStream(PubResourceContext context, String projectContext) throws Exception{
		StringBuffer sb = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		sb.append("/reqpromigration/guidsmap?resourceContext=");
		sb.append(projectContext);
		
		IInternalHttpServiceExecutionContext ctx = context.getExecutionContext();
		IHttpClientWrapperService httpClient = ctx.getService(IHttpClientWrapperService.class);
		HttpResponse response = httpClient.getResource(sb.toString(), ctx.getRequest());
		return response.getEntity().getContent();
	}

}
