package com.ibm.rdm.fronting.server.config.namespace;

import java.net.HttpURLConnection;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configure.internal.ConfigureServiceInternal;
import com.ibm.rdm.fronting.server.util.Config;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.eclipse.osgi.util.NLS;

public class NamespaceUtil {
	private static final String NAMESPACE_CONTENTTYPE = "application/xml";
	
	/**
	 * Creates namespace for each service data. It gets ServiceInfoRegistry to get the 
	 * repository name from each service to create a namespace for it. Before create a namespace 
	 * it checks for the existence of the namesapce. For an existing name space it creates based
	 * the replace/update flag. 
	 * @param cxt The service context
	 * @param replace if true it overrides if there is an existing namespace..
	 * @throws Exception
	 */
	public static void run(IInternalHttpServiceExecutionContext cxt, boolean replace) throws Exception
	{
		IServiceInfoRegistry serviceInfoReg = cxt.getService(IServiceInfoRegistry.class);
		for (ServiceInfo serviceInfo:serviceInfoReg.listRegisteredServiceInfos())
		{
			if (!serviceInfo.isBackedByJfsStorage())
				continue; // skip services where the storage back end is not JFS
			
			// A failure for one service throws out of the loop, so later registered services are
			// not processed in that run.
			createNamespace(cxt,serviceInfo,replace);
		}
	}

	/**
	 * Create a new name space, update existing one  or replace existing with a new one.
	 * The namespace content type will be application/xml.
	 * @param context
	 * @param serviceInfo
	 * @param replace
	 * @throws Exception
	 */
	public static void createNamespace(IInternalHttpServiceExecutionContext context, ServiceInfo serviceInfo, boolean replace) throws Exception
	{
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse jfsResponse = null;
		
		// get the response status code to tell if any namespace already exist
		int rc = 0;
		// A ClientProtocolException leaves rc at 0 for every service except Indexes, which gets
		// 404; both values are non-200, so either way the namespace is then posted.
		try {
			jfsResponse = httpClient.headResource(Config.getInstance().getJFSStorageUrl() + serviceInfo.getStorageName(),
					context.getRequest());
			rc=jfsResponse.getStatusLine().getStatusCode(); // rc == 200 , name space exists or rc != 200 namespace can be created
			
		} catch (ClientProtocolException e) {
			//If no index service located yet (dev test scenario)
			//allows it to initiate the index namespace by doing nothing
			if (serviceInfo.getServiceName().equals(RRCConstants.Service.Indexes.toString()))
				rc = HttpURLConnection.HTTP_NOT_FOUND;
		}
		finally
		{
			if (jfsResponse != null)
				httpClient.finalizeResponse(jfsResponse);
		}
		
		//if name space exists:
			// - the replace flag is true and 
				// 	- the response code == 200 means namespace exists, then delete it then create
				//  - the responsecode != 200 replace does not require anything
		boolean remove = false;
		boolean create = false;
		boolean update = false; // this is for default content update purpose
		
		// Decision table from the HEAD status: replace with an existing namespace (200) deletes
		// then recreates, any non-200 status (including 0 when the HEAD failed) creates, and an
		// existing one without replace goes to the content comparison, so the final else branch is
		// never reached.
		if (replace && rc==HttpURLConnection.HTTP_OK)
			remove=true;
		else if (rc != HttpURLConnection.HTTP_OK)
			create=true;	
		else if (!replace)
			update=true;

		if (remove)
		{	
			try {
			jfsResponse = httpClient.deleteResource(Config.getInstance().getJFSStorageUrl() + 
				serviceInfo.getStorageName(),"*",context.getRequest());
			// Only a 200 from the delete turns on create; any other status leaves create and
			// update false, so the method falls through to the "found" message without posting.
			if (jfsResponse.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK)
				create = true;
			
			}
			finally
			{
				httpClient.finalizeResponse(jfsResponse);
			}
		}

		// create or update namespace	
		String frontsideURL = getFrontsideNamespaceURL(serviceInfo);		
		String namespaceContent = buildContent(serviceInfo);
		if (create) {
			jfsResponse = httpClient.postResource(Config.getInstance().getJFSStorageUrl(),
					namespaceContent, NAMESPACE_CONTENTTYPE, serviceInfo.getStorageName(), context.getRequest());
			try {			
				// Success for the POST is exactly 201; any other status, including 200, is logged
				// and thrown as an error.
				if (jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_CREATED) {
					String frontingName = serviceInfo.getFrontingName();
					if (frontingName != null) {
						String infoMsg = NLS.bind(ServerMessages.Configuration_StorageArea_w_FrontingName_Created,	
								serviceInfo.getStorageName(), frontsideURL);
						ConfigureServiceInternal.logger.info(infoMsg);

					} else {
						String infoMsg = NLS.bind(
								ServerMessages.Configuration_StorageArea_wo_FrontingName_Created,
								serviceInfo.getStorageName());
						ConfigureServiceInternal.logger.info(infoMsg);
					}
				} else {
					// The body is read and discarded, which drains the response content before it
					// is finalized.
					StreamUtil.inputStreamToString(jfsResponse.getEntity().getContent());
					String errMsg = NLS.bind(ServerMessages.Configuration_StorageArea_Not_Created,
							serviceInfo.getStorageName());
					ConfigureServiceInternal.logger.error(errMsg);
		
					throw new Exception(errMsg);
				}
			} finally {
				httpClient.finalizeResponse(jfsResponse);
			}
		}else if (update)
		{
			// if does not need to create it should compare the string values of existing content and the new content
			jfsResponse = httpClient.getResource(Config.getInstance().getJFSStorageUrl()+serviceInfo.getStorageName(), context.getRequest());
			String existingContent = null;
			try { 
				existingContent = StreamUtil.inputStreamToString(jfsResponse.getEntity().getContent());			
			} finally {
				httpClient.finalizeResponse(jfsResponse);
			}
			
			// The stored content is compared with the string from buildContent as an exact string
			// match, so any whitespace or attribute order difference on the server side triggers a
			// PUT.
			if (namespaceContent.equals(existingContent)) {
				String infoMsg = NLS.bind(ServerMessages.Configuration_StorageArea_Found, serviceInfo.getStorageName());
				ConfigureServiceInternal.logger.info(infoMsg);
			} else {
				jfsResponse = httpClient.putResource(Config.getInstance().getJFSStorageUrl()+serviceInfo.getStorageName(), namespaceContent, NAMESPACE_CONTENTTYPE, 
						context.getRequest());
				try {
					// The PUT must return exactly 200 to count as updated.
					if (jfsResponse == null || jfsResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
						StreamUtil.inputStreamToString(jfsResponse.getEntity().getContent());
						String errMsg = NLS.bind(ServerMessages.Configuration_StorageArea_Not_Updated, serviceInfo.getStorageName());
						ConfigureServiceInternal.logger.error(errMsg);
						throw new Exception(errMsg);
					} else {
						String infoMsg = NLS.bind(ServerMessages.Configuration_StorageArea_Updated, serviceInfo.getStorageName(), frontsideURL);
						ConfigureServiceInternal.logger.info(infoMsg);
					}
				} finally {
					httpClient.finalizeResponse(jfsResponse);
				}
			}
		} else {	
			//no update, just a message for namespace exists
			String infoMsg = NLS.bind(ServerMessages.Configuration_StorageArea_Found,
					serviceInfo.getStorageName());
			ConfigureServiceInternal.logger.info(infoMsg);
		}
	}
	
	/*
	 * Construct fronting URL for frontsideURL property in namespace definition
	 */
	public static String getFrontsideNamespaceURL(ServiceInfo serviceInfo) {
		String frontingName = serviceInfo.getFrontingName();
		if (frontingName == null) {
			frontingName = serviceInfo.getServiceName();
		}
		return (Config.getInstance().getRDMFrontSideURL() + "/" + frontingName);
	}
	
	/*
	 * Construct namespace definition XML file contents based on Service Info
	 */
	public static String buildContent(ServiceInfo servInfo) {
		String content =    
				"<StorageArea xmlns=\"http://galbenia.net/xmlns/foundation/1.0/\"\n" +
				"  xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
				"  xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n" +
				"  rdf:about=\"\">\n" +
				"  <rdfs:label>"+servInfo.getDisplayName()+" StorageArea</rdfs:label>\n"; 
		// frontsideURL is written only when a fronting name exists, even though
		// getFrontsideNamespaceURL falls back to the service name.
		if (servInfo.getFrontingName() != null)
		{
			String frontsideURL = getFrontsideNamespaceURL(servInfo);		
			content +=
			     "  <frontsideURL>"+frontsideURL+"</frontsideURL >\n";
		}
		// INDEX_RULE.ALL is treated as the default and omitted, so only other rules produce an
		// indexer element.
		if ( servInfo.getIndexRule() != null &&
			 servInfo.getIndexRule() != ServiceInfo.INDEX_RULE.ALL )
		{
			content +=
			     "  <indexer>"+servInfo.getIndexRule().getValue()+"</indexer>\n";
		}
		// Only HISTORY_MODE.NONE is written; other history modes are left out of the XML.
		if ( servInfo.getHistoryMode() != null &&
		   servInfo.getHistoryMode() == ServiceInfo.HISTORY_MODE.NONE )
		{
			content +=
			     "  <historyMode>"+servInfo.getHistoryMode().getValue()+"</historyMode>\n";
		}
		content +=
			 "</StorageArea>";
		return content;
	}
}
