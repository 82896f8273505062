/*
 * Talks to the requirements server over HTTP through the RqRESTInternal helpers. It looks up the
 * functional user id and project area ids, fetches attribute group XML, lists requirements
 * modified in a time range and keeps per-project last-sync times. The last-sync times live in a
 * static map guarded by synchronizing on the map itself. updateServiceDocLastSync writes the whole
 * map to one shared XML resource, but only when getModifiedRequirements has reported changes and
 * at least a minute has passed since the last write. Modified requirements come from an in-memory
 * change cache when it covers the time range; otherwise a paged query is followed through its
 * "next" links. Most failures are logged or printed and turn into an empty string or null, but an
 * RqException of type RqServerShutdown is always rethrown to the caller.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.sync.internal.RqException.RqExceptionType;
import com.ibm.rdm.fronting.server.util.ChangedRequirementsForSyncUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

@SuppressWarnings("unused")
public class RqResourceHandler extends RqHandlerBase
{

	private static final String GLOBAL_REQPROSYNC_RESOURCE = "reqprosync";
	/**
	 * Attribute on each LastReqProSync element that holds the project service URI; the same value
	 * is used as the key of serviceDocLastSyncCache when the document is read back.
	 */
	private static final String GLOBAL_REQPROSYNC_ATTR_PROJECT = "project";
	
	private static Log logger = LogFactory.getLog(RqResourceHandler.class);
	
	/**
	 * With more than this many project area ids, the modified-requirements query is sent without
	 * the owning-context header, so it is not narrowed by project.
	 */
	private static final int MAX_RESOURCE_CONTEXTS_BEFORE_PASSING_NONE = 80;
	
	public RqResourceHandler(IInternalServiceProvider serviceProvider)
	{
		super(serviceProvider);		
	}
	
	public static Log getLogger()
	{
		return logger;
	}
	
	/**
	 * Returns functional user id for the RM app server
	 * @return
	 * @throws RqException 
	 */
	public String getFunctionalUserId() throws RqException
	{
		// Sends a GET to the whoami URL and keeps only the text after the last '/'. For example a
		// body of "x/users/abc" gives "abc", and a body with no slash is kept whole because
		// lastIndexOf gives -1 and -1 + 1 is 0. A non-200 status or a caught error leaves the
		// result as "".
		String userId = "";
		
		String uri = RqUtils.getJFSServerURL() + "/" + "whoami";
		
		try {
			HttpResponse response = doGet(uri,null);
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{	
				userId = StreamUtil.inputStreamToString(response.getEntity().getContent());
				userId = userId.substring(userId.lastIndexOf("/") + 1);
			}
		} catch (FileNotFoundException e) {		
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RqException rqe) {
			if (rqe.getExceptionType()==RqExceptionType.RqServerShutdown) {
				throw rqe;
			}
			rqe.printStackTrace();
		}
		
		return userId;
	}
	
	/**
	 * Returns project area id for the supplied project name
	 * @param projectName
	 * @return
	 * @throws RqException 
	 */
	@SuppressWarnings("unchecked")
	public String getProjectAreaId(String projectName) throws RqException
	{
		String projectId = "";
		
		String uri = Config.getInstance().getJFSProjectAreasUrl();			
				
		HttpResponse response = null;
		
		try {
			response = doGet(uri,null);
			
			// On a null response or a non-200 status the method returns "" without parsing.
			if (response == null || response.getStatusLine().getStatusCode()!= HttpStatus.SC_OK)
			   return projectId;
			         			
			String xmlProjects = StreamUtil.inputStreamToString(response.getEntity().getContent());
						
			Document xmlDoc = null;		
	 		try {
	 			xmlDoc= RqXMLHandler.parseXML(xmlProjects);
			} catch (Exception e) {			
				RqResourceHandler.getLogger().error("Error ocurred when parsing Project Area Id"+e.getLocalizedMessage()+uri);       														
			}
			
			String project = null;	  	 
	   
			project = RqXMLHandler.getXMLNodeValue("./project-area[@name=\'"+ projectName + "\']/url", xmlDoc.getDocumentElement());  
		
			if (project.length() > 0)
			{
				// Assumes the project url starts with the list URL followed by one separator
				// character.
				projectId = project.substring(uri.length()+1);
			}			

		} catch (FileNotFoundException e) {		
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RqException rqe) {
			if (rqe.getExceptionType()==RqExceptionType.RqServerShutdown) {
				throw rqe;
			}
			rqe.printStackTrace();
		}
		
		return projectId;
	}
		
	/**
	 * Mutable holder, so an entry can be put into the cache before its value is known; a null
	 * lastSync means the time has not been read yet.
	 */
	private static class ServiceDocLastSyncCacheEntry
	{
		String lastSync;
		
		public static ServiceDocLastSyncCacheEntry create() {
			return new ServiceDocLastSyncCacheEntry();
		}
	}
	
	
	/**
	 * Keyed by project service URI. Every read and write of this map, including the
	 * global-document reload and rebuild, happens inside a block synchronized on the map.
	 */
	private static Map<String,ServiceDocLastSyncCacheEntry> serviceDocLastSyncCache = new HashMap<String, RqResourceHandler.ServiceDocLastSyncCacheEntry>();
	/**
	 * Time of the last attempt to write the global document. Zero means no write has happened yet,
	 * so the first update that follows a change writes at once.
	 */
	private static long serviceDocLastSyncTimestamp = 0;
	
	/**
	 * Set by getModifiedRequirements when any change is found, and cleared after each attempt to
	 * write the global document. While it is false, updateServiceDocLastSync does not write the
	 * document.
	 */
	private static boolean requirementsChanged = false;
	
	/**
	 * 1 * 60 * 1000 = 60000 ms between writes of the global document.
	 */
	private static final long UPDATE_SERVICE_DOC_INTERVAL = 1 * (60 * 1000); // 1 minute
	
	/**
	 * Looks up the time in three steps: the cached entry, then a reload of the cache from the
	 * global document, and finally the project's own service document. Only the last step runs
	 * outside the lock.
	 */
	public String getServiceDocLastSync(String serviceUri) throws RqException
	{
		ServiceDocLastSyncCacheEntry serviceDocLastSyncCacheEntry = null;
		
		synchronized(serviceDocLastSyncCache) {
			serviceDocLastSyncCacheEntry = serviceDocLastSyncCache.get(serviceUri);
			if (serviceDocLastSyncCacheEntry != null && serviceDocLastSyncCacheEntry.lastSync != null) {
				return serviceDocLastSyncCacheEntry.lastSync;
			}
			
			// No entry see if we can find it in the global last sync document
			updateServiceDocLastSyncCacheWithGlobalLastSyncTimeDocument(serviceUri);
			// The reload above may have added entries for many projects, so the map is read again
			// for this URI.
			serviceDocLastSyncCacheEntry = serviceDocLastSyncCache.get(serviceUri);
			if (serviceDocLastSyncCacheEntry != null && serviceDocLastSyncCacheEntry.lastSync != null) {
				return serviceDocLastSyncCacheEntry.lastSync;
			}
			
			
			
			// A placeholder entry is stored before the lock is released. The same object gets its
			// value at the end of the read, and a caller arriving in the meantime sees a null
			// lastSync and reads the document itself.
			serviceDocLastSyncCacheEntry = ServiceDocLastSyncCacheEntry.create();
			serviceDocLastSyncCache.put(serviceUri, serviceDocLastSyncCacheEntry);
		}
		
		getLogger().info("Reading last sync time from project service document for project "+serviceUri);		
		
		HttpResponse response = null;
		
		String lastSync = "";
		
		try {
			
			// The project's document is read outside the lock, so other callers are not blocked by
			// the HTTP call.
			response = RqRESTInternal.ProjectResource.doGetInternal(serviceUri,null);
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{			
				String xmlData = StreamUtil.inputStreamToString(response.getEntity().getContent());			
				Document docXML = RqXMLHandler.parseXML(xmlData);
							
				// The time is the LastReqProSync attribute of the root element. On a non-200
				// status the entry keeps a null lastSync, so the next call tries again.
				lastSync = RqXMLHandler.getXMLNodeValue("./@LastReqProSync", docXML.getDocumentElement());
				
				serviceDocLastSyncCacheEntry.lastSync = lastSync;
			}
					
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();		
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (JfsHttpException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (RqException rqe) {
			// Only RqServerShutdown escapes. Any other RqException is dropped quietly, and "" is
			// returned.
			if (rqe.getExceptionType()==RqExceptionType.RqServerShutdown) {
				throw rqe;
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}
	
		return lastSync;	
	}
	
	/**
	 * Fills the cache with the per-project last sync times from the global last sync document
	 * @param serviceUri
	 */
	private void updateServiceDocLastSyncCacheWithGlobalLastSyncTimeDocument(String serviceUri) {

		// Is only called while the cache lock is held. It derives the global resource URI from the
		// parent of serviceUri. Each root child that has a project attribute becomes an entry,
		// with the attribute value as key and the node text as lastSync; these entries replace any
		// cached ones. Any failure is logged at info level and the cache is left as far as it got.
		serviceUri = serviceUri.substring(0, serviceUri.lastIndexOf('/'));
		serviceUri = serviceUri+"/"+GLOBAL_REQPROSYNC_RESOURCE;		
					
		HttpResponse response = null;
		
		try {
			response =RqRESTInternal.ProjectResource.doGetInternal(serviceUri,null);
			
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					String xmlData = StreamUtil.inputStreamToString(response.getEntity().getContent());			
					Document docXML = RqXMLHandler.parseXML(xmlData);
					
					NodeList syncTimeNodes = docXML.getDocumentElement().getChildNodes();
					
					for (int i = 0; i < syncTimeNodes.getLength(); i++) {
						Node syncTimeNode = syncTimeNodes.item(i);
						Node projectNode = syncTimeNode.getAttributes().getNamedItem(GLOBAL_REQPROSYNC_ATTR_PROJECT);
						if (projectNode!=null) {
							ServiceDocLastSyncCacheEntry entry= ServiceDocLastSyncCacheEntry.create();
							entry.lastSync = syncTimeNode.getTextContent();
							serviceDocLastSyncCache.put(projectNode.getTextContent(), entry);
						}
					}
	
				} else {
					// If we get an error reading the document we will just ignore this as we will likely just fall back to reading the individual last sync time from each project area
				}
		} catch (Exception e) {
			getLogger().info("Exception reading global last sync document", e);
		} 
		
	}
	
	/**
	 * Update the last sync date time on an RM service project resource
	 * @param service uri for the project resource
	 * @param date time
	 * @throws RqException 
	 */
	public void updateServiceDocLastSync(String serviceUri, String dateValue) throws RqException
	{
		// Holds the cache lock for the whole update, including the HTTP calls, so readers wait
		// until the write finishes.
		synchronized(serviceDocLastSyncCache) {
			
			ServiceDocLastSyncCacheEntry serviceDocLastSyncCacheEntry = serviceDocLastSyncCache.get(serviceUri);
			if (serviceDocLastSyncCacheEntry == null) {
				serviceDocLastSyncCacheEntry = ServiceDocLastSyncCacheEntry.create();
				serviceDocLastSyncCache.put(serviceUri, serviceDocLastSyncCacheEntry);
			}
			
			// Always update the value in memory immediately
			serviceDocLastSyncCacheEntry.lastSync = dateValue;
						
			long currentTimeMillis = System.currentTimeMillis();
			
			// Service document is updated periodically
			
			if (serviceDocLastSyncTimestamp != 0 && (currentTimeMillis - serviceDocLastSyncTimestamp) <= UPDATE_SERVICE_DOC_INTERVAL) {
				// We don't need to update the service document contents yet, it's already been done recently
				return;
			} 
			
			if (requirementsChanged == false) {
				return;
			}
		
			getLogger().info("Updating /project-resources/project resource on behalf of project "+serviceUri);		
			
			// The write goes to the shared resource beside the project resource, not to the
			// project resource itself.
			serviceUri = serviceUri.substring(0, serviceUri.lastIndexOf('/'));
			serviceUri = serviceUri+"/"+GLOBAL_REQPROSYNC_RESOURCE;		
						
			HttpResponse response = null;
			
			try {						
											
				// The document is built from the entire cache, so one write carries the times of
				// every project seen so far, not only serviceUri.
				Document docXML = getGlobalLastSyncDocumentXML();
	
				Header[] headers = new Header[1];
				headers[0] = new BasicHeader("Content-Type","application/xml;");			
				
				String docXMLString = RqXMLHandler.getDocXMLString(docXML);
						
				// Update the project 'last sync' time
				response = RqRESTInternal.ProjectResource.doPutInternal(serviceUri, docXMLString,new RqInternalRequestPacket(headers));
													
				// A 404 from the PUT means the shared resource does not exist yet, so it is
				// created by a POST to the same URI. The resource name is passed as the "name"
				// request parameter.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
					
					// Resource does not exist then create it
					headers = new Header[3];
					headers[0] = new BasicHeader("Content-Type","application/xml;");
					// The length is measured in bytes of the platform default charset.
					headers[1] = new BasicHeader("Content-Length", Integer.toString(docXMLString.getBytes().length));
					headers[2] = new BasicHeader("private", "true");
					
					HttpParams params = new BasicHttpParams();		
					Map paramValues = new HashMap();
					
					paramValues.put("name", new String[] { GLOBAL_REQPROSYNC_RESOURCE } );
					params.setParameter("com.ibm.team.jfs.request.parameter.map", paramValues);			
					
					// create resource
					response = RqRESTInternal.ProjectResource.doPostInternal(serviceUri,docXMLString,new RqInternalRequestPacket(headers,params));
					
					if(response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED){
						// Write error response code
						logger.info("Response code "+response.getStatusLine().getStatusCode()
								+" creating global last sync time document " +serviceUri);
					}
					
				} else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// Write error response code
					logger.info("Response code "+response.getStatusLine().getStatusCode()
							+" updating global last sync time document " +serviceUri);
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {			
				e.printStackTrace();		
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JfsHttpException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (RqException rqe) {
				if (rqe.getExceptionType()==RqExceptionType.RqServerShutdown) {
					throw rqe;
				}
			} catch (Exception e) {
				e.printStackTrace();			
			} 
			
			// The timestamp and the flag are reset after any non-shutdown outcome, success or
			// failure. The next write is therefore at least a minute away and needs new changes to
			// be reported.
			serviceDocLastSyncTimestamp = System.currentTimeMillis();
			requirementsChanged = false;
		} // synchronized
	}
	
	
	/**
	 * Builds a LastReqProSyncTimes root with one LastReqProSync child per cache entry. The project
	 * attribute holds the key and the text holds lastSync. Its only caller holds the lock on the
	 * cache map while this loop iterates it.
	 */
	private Document getGlobalLastSyncDocumentXML() throws ParserConfigurationException
	{
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
  	 	Document doc = builder.newDocument();
  	 	
	   	Element nodeElementLastReqProSyncTimes = doc.createElement("LastReqProSyncTimes");
	   	doc.appendChild(nodeElementLastReqProSyncTimes);
	   	   	
	   	for (String serviceUri : serviceDocLastSyncCache.keySet()) 
		{
	   	  	 Element nodeSyncTime = doc.createElement("LastReqProSync");
	    	 nodeSyncTime.setAttribute(GLOBAL_REQPROSYNC_ATTR_PROJECT, serviceUri);

	  		 Text text = doc.createTextNode(serviceDocLastSyncCache.get(serviceUri).lastSync);
	    	 nodeSyncTime.appendChild(text);
	    	 	    	 
	    	 nodeElementLastReqProSyncTimes.appendChild(nodeSyncTime);	    	
		 }	   	 
	   		   	 	
		return doc;	
	}
	
	
	/**
	 * Get the XML for an attribute group
	 * @param name of the attribute group
	 * @return xml of the attribute group whose display name matches, or an empty string
	 * @throws Exception 
	 */
	
	public String getAttributeGroupXMLByName(String projectAreaId, String attributeGroupName) throws Exception
	{	
		// Queries every attribute group of the project area, then fetches each group in turn. It
		// returns the XML of the first one whose displayName equals attributeGroupName, ignoring
		// case. If nothing matches, it returns "".
		HttpResponse response = null;
		
		String xml = "";
		String xmlAttrGroupList = "";	
		Node node = null;
		Node nodeAttr = null;
		
		xmlAttrGroupList = getAllAttributeGroupsXML(projectAreaId);
		
		// An empty list result, whether from a failed or an empty query, skips the search and
		// returns "".
		if (!"".equals(xmlAttrGroupList))
		{
			Document docXML = RqXMLHandler.parseXML(xmlAttrGroupList);
			
			// Get the uri for all the attribute groups in the result
			NodeList nodeList = RqXMLHandler.getXMLNodeList("//entry/content/result/binding/uri", docXML.getDocumentElement());
			
			String resourceURI = "";
			for (int i = 0; i < nodeList.getLength(); ++i) 
			{	
				node = nodeList.item(i);
				try {
					// check if this is the requested attribute group by comparing its display name
					resourceURI = node.getTextContent();
					
					Header[] headers = new Header[1];
		  	 		// The wanted content type goes both into an Accept header and into an
		  	 		// acceptHeader entry of the request parameter map.
		  	 		headers[0] = new BasicHeader("Accept", "*");
		  	 		
		  	 		String[] acceptHeader = {"application/x-com.ibm.rdm.attributegroupstyle+xml"};
		  			Map paramValues = new HashMap();  
		  			paramValues.put("acceptHeader", acceptHeader);  
		  			
		  			HttpParams params = new BasicHttpParams();  			
		  			params.setParameter("com.ibm.team.jfs.request.parameter.map", paramValues);
		  			
		  			response = RqRESTInternal.Resource.doGetInternal(resourceURI, new RqInternalRequestPacket(headers,params));
					
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{	
						xml = StreamUtil.inputStreamToString(response.getEntity().getContent());
		    		
						// parse the attribute group
						Document docAttrGroup = RqXMLHandler.parseXML(xml);
						// A group without a displayName attribute or with a different name falls
						// through to the reset below.
						if (docAttrGroup != null) {
							nodeAttr = RqXMLHandler.getXMLNode("./@displayName", docAttrGroup.getDocumentElement());
							
							if (nodeAttr != null && attributeGroupName.compareToIgnoreCase(nodeAttr.getTextContent())==0)																  
							{								
								
								return xml;
							}
						}						
						// Clears the fetched XML so that a non-matching group is not returned when
						// the loop ends.
						xml = "";						   
					}

				}  catch (FileNotFoundException fnfe) {		
					this.getLogger().error(fnfe.getLocalizedMessage());
				} catch (DOMException dome) {		
					this.getLogger().error(dome.getLocalizedMessage());
				} catch (IOException ioe)  {		
					this.getLogger().error(ioe.getLocalizedMessage());
				} catch (URISyntaxException urise) {		
					this.getLogger().error(urise.getLocalizedMessage());
				} catch (JfsHttpException jfshe) {		
					this.getLogger().error(jfshe.getLocalizedMessage());			
				} catch (HttpException he) {		
					this.getLogger().error(he.getLocalizedMessage());
				}							
			}
		}		
		 return xml;
	}
	
	/**
	 * Get the XML for an attribute group
	 * @param key of the attribute group
	 * @return xml of the attribute group whose namespace matches, or an empty string
	 * @throws RqException 
	 */
	public String getAttributeGroupXML(String projectAreaId, String attributeGroupKey) throws RqException
	{	
		// Same search as getAttributeGroupXMLByName, but it matches the namespace attribute
		// against attributeGroupKey, ignoring case. Unlike that method, it rethrows
		// RqServerShutdown and catches every other exception per group, so the remaining groups
		// are still tried.
		HttpResponse response = null;
		
		String xml = "";
		
		String xmlAttrGroupList = "";	
		Node node = null;
		Node nodeAttr = null;
		
		xmlAttrGroupList = getAllAttributeGroupsXML(projectAreaId);
		
		if (!"".equals(xmlAttrGroupList))
		{
			Document docXML = null;
	 		try {
	 			docXML= RqXMLHandler.parseXML(xmlAttrGroupList);
			} catch (Exception e) {			
				RqResourceHandler.getLogger().error("Error ocurred when parsing Attribute Group XML"+e.getLocalizedMessage()); 
			}
			
			// Get the uri for all the attribute groups in the result
			NodeList nodeList = RqXMLHandler.getXMLNodeList("//entry/content/result/binding/uri", docXML.getDocumentElement());
			
			String resourceURI = "";
			for (int i = 0; i < nodeList.getLength(); ++i) 
			{	
				node = nodeList.item(i);
				try {
					// check if this is the requested attribute group by comparing its namespace
					resourceURI = node.getTextContent();
					
					Header[] headers = new Header[1];		  	 		
		  	 		headers[0] = new BasicHeader("Accept", "*");
		  	 		
		  	 		String[] acceptHeader = {"application/x-com.ibm.rdm.attributegroupstyle+xml"};
		  			Map paramValues = new HashMap();  
		  			paramValues.put("acceptHeader", acceptHeader);  
		  			
		  			HttpParams params = new BasicHttpParams();  			
		  			params.setParameter("com.ibm.team.jfs.request.parameter.map", paramValues);
		  									  	 		
					response = RqRESTInternal.Resource.doGetInternal(resourceURI, new RqInternalRequestPacket(headers,params));
					
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					{	
						xml = StreamUtil.inputStreamToString(response.getEntity().getContent());
		    		
						// parse the attribute group
						Document docAttrGroup = RqXMLHandler.parseXML(xml);
						if (docAttrGroup != null) {
							nodeAttr = RqXMLHandler.getXMLNode("./@namespace", docAttrGroup.getDocumentElement());
							
							if (nodeAttr != null && attributeGroupKey.compareToIgnoreCase(nodeAttr.getTextContent())==0)																  
							{								
								
								return xml;
							}
						}						
						// Resets the result so only a matching group's XML can be returned after
						// the loop.
						xml = "";						   
					}

				}  catch (FileNotFoundException fnfe) {		
					this.getLogger().error(fnfe.getLocalizedMessage());
				} catch (DOMException dome) {		
					this.getLogger().error(dome.getLocalizedMessage());
				} catch (IOException ioe) {		
					this.getLogger().error(ioe.getLocalizedMessage());
				} catch (RqException rqe) {
					if (rqe.getExceptionType()==RqExceptionType.RqServerShutdown) {
						throw rqe;
					}
					this.getLogger().error(rqe.getLocalizedMessage());
				} catch (Exception e) {		
					e.printStackTrace();			
				}						
			}
		}		
	  return xml;
	}
	
	/**
	 * Get the XML for an attribute group
	 * @param key of the attribute group
	 * @return xml of the attribute group, or an empty string
	 * @throws RqException 
	 */
	public String getAttributeGroupXMLByID(String attributeGroupKey) throws RqException
	{	
		// Fetches one attribute group directly at "/attributeGroups/" plus the key, without a
		// query. It returns the body on 200 and "" otherwise.
		HttpResponse response = null;
		
		String xml = "";
				
		try {
							  	 			
			Header[] headers = new Header[1];
	  	 		headers[0] = new BasicHeader("Accept", "*");
	  	 		
	  	 		String[] acceptHeader = {"application/x-com.ibm.rdm.attributegroupstyle+xml"};
	  			Map paramValues = new HashMap();  
	  			paramValues.put("acceptHeader", acceptHeader);  
	  			
	  			HttpParams params = new BasicHttpParams();  			
	  			params.setParameter("com.ibm.team.jfs.request.parameter.map", paramValues);
	  									  	 		
			response = RqRESTInternal.Resource.doGetInternal(RqUtils.getFrontsideServerURL()+"/attributeGroups/"+attributeGroupKey, new RqInternalRequestPacket(headers,params));
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{	
				xml = StreamUtil.inputStreamToString(response.getEntity().getContent());
	    		
			}
		}  catch (FileNotFoundException fnfe) {		
			this.getLogger().error(fnfe.getLocalizedMessage());
		} catch (DOMException dome) {		
			this.getLogger().error(dome.getLocalizedMessage());
		} catch (IOException ioe)  {		
			this.getLogger().error(ioe.getLocalizedMessage());	
		} catch (RqException rqe) {
			if (rqe.getExceptionType()==RqExceptionType.RqServerShutdown) {
				throw rqe;
			}
			this.getLogger().error(rqe.getLocalizedMessage());
		} catch (Exception e) {		
			e.printStackTrace();			
		}					
		
		 return xml;
	}
		
	
	/**
	 * Get a list of all attribute groups defined  
	 * @return xml containing a list of all attribute groups defined
	 * @throws RqException 
	 */
	private String getAllAttributeGroupsXML(String projectAreaId) throws RqException
	{		
		// The query string in url only filters by content type. The query in the parameter map
		// also adds a jazz:resourceContext clause naming this project area. Returns the raw result
		// XML, or "" on a non-200 status or a logged error.
		String xml = "";
	
		String url = RqUtils.getFrontsideServerURL() + "/" + "query" 
		+ "?query=" + "contentType=\"application%2Fx-com.ibm.rdm.attributegroupstyle%2Bxml\"";
		
		// Limit query to current project area
		String[] query = new String[] { "contentType = \"application/x-com.ibm.rdm.attributegroupstyle+xml\"" +  
				" and jazz:resourceContext=<" + RqUtils.getJFSProjectAreasURL() + "/" + projectAreaId+ ">" };	    
		
	    Map paramValues = new HashMap();  
		paramValues.put("query", query);  
				 
		HttpParams params = new BasicHttpParams();  			
		params.setParameter("com.ibm.team.jfs.request.parameter.map", paramValues);
		
		try {									
		
			RqInternalRequestPacket packet = new RqInternalRequestPacket(params);
						
			HttpResponse response = RqRESTInternal.Query.doGetInternal(url,packet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{	
				xml = StreamUtil.inputStreamToString(response.getEntity().getContent());		    		
				 			
			} 
		} catch (FileNotFoundException fnfe) {
			this.getLogger().error(fnfe.getLocalizedMessage());
		} catch (IOException ioe) {
			this.getLogger().error(ioe.getLocalizedMessage());
		} catch (URISyntaxException urise) {
			this.getLogger().error(urise.getLocalizedMessage());
		} catch (JfsHttpException jfshe) {
			this.getLogger().error(jfshe.getLocalizedMessage());						      
		} catch (HttpException he)  {
			this.getLogger().error(he.getLocalizedMessage());
		} catch (RqException rqe) {
			if (rqe.getExceptionType()==RqExceptionType.RqServerShutdown) {
				throw rqe;
			}
		}  catch (Exception e) {
			this.getLogger().error(e.getLocalizedMessage());
		}				
		
	 return xml;
	}

	/**
	 * @param projectAreaIds
	 * @param searchDate
	 * @param beforeDate
	 * @return
	 * @throws RqException 
	 */
	public Map<String, List<RqTLogRRC>> getModifiedRequirements(String[] projectAreaIds, String searchDate, String beforeDate) throws RqException 
	{
		
		// The in-memory change cache is tried first, and its changes are grouped by their
		// projectId. If it returns null, a server query runs instead. projectAreaIds is used only
		// on that query path. Both paths return a non-null map.
		Map<String, List<RqTLogRRC>> results = null;
		
		List<ChangedRequirementsForSyncUtil.RequirementChange> memCachedChanges = ChangedRequirementsForSyncUtil.INSTANCE.getChangedRequirements(searchDate,beforeDate);
				
		if (memCachedChanges != null) {
			getLogger().info("Found "+memCachedChanges.size()+" changes in memory cache for time range " + searchDate + " - " + beforeDate + ". Will not run query.");
			results = new HashMap<String, List<RqTLogRRC>>();
			for (ChangedRequirementsForSyncUtil.RequirementChange reqChange : memCachedChanges) {
				List<RqTLogRRC> listForProject = results.get(reqChange.projectId);
				if (listForProject == null) {
					listForProject = new ArrayList<RqTLogRRC>();
					results.put(reqChange.projectId, listForProject);
				}
				listForProject.add(new RqTLogRRC(reqChange.uri, reqChange.projectId, reqChange.lastModfiedDate));
			}
		} else {
			getLogger().info("Could not get memory cached requirement updates for time range " + searchDate + " - " + beforeDate + ". Will run query.");
			results = queryForModifiedRequirments(projectAreaIds, searchDate, beforeDate);
		}
		
		// The flag is only ever raised here and cleared by updateServiceDocLastSync, so changes
		// found across several calls are all kept until the next global write.
		requirementsChanged =  requirementsChanged || !results.isEmpty();
		
		return results;
		
	}
	
	private Map<String,List<RqTLogRRC>> queryForModifiedRequirments(String[] projectAreaIds, String searchDate, String beforeDate) throws RqException 
	{
		Map<String,List<RqTLogRRC>> result = new HashMap<String, List<RqTLogRRC>>();
		 
	    InputStream modifiedRequirements = primQueryForModifiedRequirements(projectAreaIds, searchDate, beforeDate);
	   
	    while (modifiedRequirements != null) {		
			Document xmlDoc = RqXMLHandler.parseXML(modifiedRequirements);
			
			// Cleared so the loop ends unless a "next" link below loads another page.
			modifiedRequirements = null;
			
			if (xmlDoc != null) {
				NodeList results = RqXMLHandler.getXMLNodeList("//entry/content/result", xmlDoc.getDocumentElement());
				if (results != null) {
					for (int i = 0; i < results.getLength(); ++i) {
						Node node = results.item(i);
						RqTLogRRC tLog = new RqTLogRRC(node);
						
						// group the results by resource context id
						String resourceContext = tLog.getResourceContext();
						if (resourceContext != null) {
							int lastSlash = resourceContext.lastIndexOf("/");
							if (-1 != lastSlash) {
								String resourceContextId = resourceContext.substring(lastSlash + 1);
								List<RqTLogRRC> tLogList = result.get(resourceContextId);
								if (tLogList == null) {
									tLogList = new ArrayList<RqTLogRRC>();
									result.put(resourceContextId, tLogList);
								}
								tLogList.add(tLog);
								logger.info("Added tLog "+tLog.getURI()+" modified at "+tLog.getModified()+" for context "+resourceContextId+" to cache");
							}
						}
					}
				}
			}
			
			NodeList links = RqXMLHandler.getXMLNodeList("//link", xmlDoc.getDocumentElement());
			if (links != null) {
				for (int i =0; i < links.getLength(); ++i) {
					Node node = links.item(i);
					Node relNode = node.getAttributes().getNamedItem("rel");
					// If several links have rel="next", the last one wins. The loop stops once a
					// page has no next link or its fetch returns null.
					if (relNode != null && "next".equals(relNode.getNodeValue())) {
						String nextPageUrl = node.getAttributes().getNamedItem("href").getNodeValue();
						if (nextPageUrl != null) {
							modifiedRequirements = getModifiedRequirementsNextPage(nextPageUrl);
						}
					}
				}
			}
	   }
	   
	    return result;
		
	}
	
    /**
     * Queries RRC for the requirements modified between searchDate and beforeDate,
     * limited to the given project areas when there are not too many of them
     * 
     * @param projectAreaIds
     * @param searchDate
     * @param beforeDate
     * @return the query result stream, or null if the query failed
     * @throws RqException 
     */		
	
	private InputStream primQueryForModifiedRequirements(String[] projectAreaIds, String searchDate, String beforeDate) throws RqException 
	{  	
		// Returns the raw content stream of a 200 response, which the caller must read and parse.
		// It returns null on a non-200 status or a logged error. The URL carries only the lower
		// date bound, while the parameter map carries both bounds and the property list.
		InputStream xmlDataStream = null;
		
		// URL encoded form of the modified-since query
		String url = RqUtils.getFrontsideServerURL() + "/" + "query" 
				+ "?query=" + "contentType%20%3D%20%22application/x-com.ibm.rdm.requirement%2Bxml%22%20and%20dc:modified%3E=%22"+searchDate+"%22%5E%5EdateTime" 
				+"&&properties=dc:modified,dc:created,dc:contributor,jazz:resourceContext,RRS_graph";
		
		StringBuffer sb = new StringBuffer();
		sb.append("contentType = \"application/x-com.ibm.rdm.requirement+xml\" and dc:modified>=\"");
		sb.append(searchDate);
		sb.append("\"^^dateTime and dc:modified<=\"");
		sb.append(beforeDate);
		sb.append("\"^^dateTime");
			
		String[] query = new String[] { sb.toString() };
		
		String[] properties = new String[] {"contentType,dc:modified,dc:created,dc:contributor,jazz:resourceContext,RRS_graph"};
			 
	   Map paramValues = new HashMap();  
	   paramValues.put("query", query);   
	   paramValues.put("properties", properties);
	   
	   HttpParams params = new BasicHttpParams();  			
	   params.setParameter("com.ibm.team.jfs.request.parameter.map", paramValues);
	
	   HttpResponse response = null;
	   try {			
						
		    RqInternalRequestPacket packet = null;
			// For up to 80 ids, the owning-context header holds the full project area URLs joined
			// by commas. For example, ids {"a","b"} give "<areas>/a,<areas>/b". For a single id,
			// the else branch produces the same text as the loop would.
			if (projectAreaIds.length <= MAX_RESOURCE_CONTEXTS_BEFORE_PASSING_NONE) {
				StringBuffer contextSb = new StringBuffer();
				if (projectAreaIds.length != 1) {
					for (int i=0; i < projectAreaIds.length; ++i) {
						contextSb.append(RqUtils.getJFSProjectAreasURL()+"/"+projectAreaIds[i]);
						if (i != projectAreaIds.length - 1) {
							contextSb.append(",");
						}
					}
				} else {
					contextSb.append(RqUtils.getJFSProjectAreasURL()+"/"+projectAreaIds[0]);
				}
				Header header = new BasicHeader("net.galbenia.jfs.owning-context",contextSb.toString());		
				packet = new RqInternalRequestPacket(header,params);
			} else {
				packet = new RqInternalRequestPacket(params);
			}
			
			response = RqRESTInternal.Query.doGetInternal(url,packet);
										
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{		
				xmlDataStream = response.getEntity().getContent();
			} 
			
		} catch (RqException rqe) {
			if (rqe.getExceptionType()==RqExceptionType.RqServerShutdown) {
				throw rqe;	
			}
		}  catch (Exception e) {
			getLogger().fatal("An error occurred whilst trying to obtain a list of modified requirements from RRC "+e.getLocalizedMessage(), e);
		}
		   			
		   return xmlDataStream;		
	} 
	
	
	/**
	 * Resolves the next link's href against the query base URL. The query parameters of the
	 * resolved URL are copied into the request parameter map before the GET. It returns the page's
	 * content stream on 200 and null otherwise, rethrowing only RqServerShutdown.
	 */
	public  InputStream getModifiedRequirementsNextPage(String nextPageUrl) throws RqException 
	{  	
		InputStream xmlDataStream = null;
		String url = RelativeUriUtil.resolveRelativeUri(RqUtils.getFrontsideServerURL() + "/" + "query", nextPageUrl);	
		HttpResponse response = null;		
		try {
			Map paramValues = RequestUtils.getQueryParameterMapFromUrl(url);
			HttpParams params = new BasicHttpParams();
			params.setParameter("com.ibm.team.jfs.request.parameter.map", paramValues);
	
			RqInternalRequestPacket packet = new RqInternalRequestPacket(params);
			response = RqRESTInternal.Query.doGetInternal(url,packet);
	
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{		
				xmlDataStream = response.getEntity().getContent();
			} 
		} catch (RqException rqe) {
			if (rqe.getExceptionType()==RqExceptionType.RqServerShutdown) {
				throw rqe;	
			}
		}  catch (Exception e) {
			getLogger().fatal("An error occurred whilst trying to obtain a list of modified requirements from RRC "+e.getLocalizedMessage(), e);
		}		
		
		return xmlDataStream;		
	} 
  
}
