/*
 * Serves stored queries read from XML files in a config folder. GET returns one query as RDF or,
 * when nothing matches, the list of all queries. POST runs a matching query or, with a reload
 * query string, reloads the folder. Every path goes through getStoredQueries, which loads the
 * files once into a static object shared by all instances and keyed by each query's URL. That URL
 * is compared with the full request URI.
 */
package com.ibm.rdm.fronting.server.services.storedqueries.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.icu.text.MessageFormat;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.bootstrap.RRSAppInitializer;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandComposite;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.IHttpRepeatableContentProvider;
import com.ibm.rdm.fronting.server.core.request.normaliser.json.RdfJsonResponseNormaliserCommand;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.model.StoredQueryModel;
import com.ibm.rdm.fronting.server.services.storedqueries.internal.runtime.StoredQueryExecutor;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class StoredQueryServiceInternal extends InternalDomainServiceBase {
	
	private static final String STOREDQUERIES_DROPBOX = "storedqueries";
	private static final String STORED_QUERY_FILE_EXTENSION = ".xml";
	
	final String STORED_QUERIES_SERVICE_URL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.StoredQuery.getName();
	
	private static Log logger = LogFactory.getLog(StoredQueryServiceInternal.class);
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.StoredQuery;
	}
	
	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}
	
	
	/**
	 * Returns the stored query matching the request URI, or the list of all stored queries if none matches.
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		final String requestURI = RequestUtils.getRequestURI(context.getRequest());
		// The lookup uses the whole request URI, so a URI with a query string matches only if a
		// stored URL has the same string.
		final StoredQueryModel storedQueryModel = getStoredQueries(context).queriesByUrl.get(requestURI);
		
		if (storedQueryModel == null) {
			// With no match the collection is returned: the list command renders RDF/XML, and the
			// normaliser is listed after it in the same composite and context.
			context.getService(ICommandRunnerService.class).runCommand(
					new RRSCommandComposite(context, Arrays.asList(new IRRSServiceCommand[]{
							ListStoredQueriesRequest.create(context, this, getStoredQueries(context).queryList),
							RdfJsonResponseNormaliserCommand.create(context, this)})));
		}
		else {
			IHttpRepeatableContentProvider responseBuffer = context.getBufferedContentProvider();
			Model responseModel = RRMRequirements.initialiseRRMModel();
			storedQueryModel.appendToModel(responseModel, true);
			
			final byte[] byteAry = RRMModelUtil.convertModelURIsToAbsolute(
					context, 
					"http://emptyAboutUrlWorkaround", 
					responseModel);
			
			responseBuffer.setResponseBody(byteAry, HttpContentTypes.RdfXml.getMimeType());
		}
	}
	
	/**
	 * Keeps the loaded queries in load order for listing and by URL for lookup. Two files with the
	 * same URL both stay in the list, but only the later one stays in the map.
	 */
	private final static class StoredQueriesInfo {
		Collection<StoredQueryModel> queryList = new ArrayList<StoredQueryModel>();
		Map<String, StoredQueryModel> queriesByUrl = new HashMap<String, StoredQueryModel>();
	}
	
	/**
	 * Shared by every instance. Null means the queries are not loaded yet or were cleared by a
	 * reload.
	 */
	private static volatile StoredQueriesInfo storedQueries;
	
	/**
	 * Guards both loading and reload, so a reload never interleaves with a load.
	 */
	private static final Object GETSTOREDQUERIES_LOCK = new Object();
	
	/**
	 * Double-checked lazy load. The object is published only after it is filled, so a thread that
	 * skips the lock never sees a partly filled list.
	 */
	private StoredQueriesInfo getStoredQueries(IInternalHttpServiceExecutionContext context) throws Exception {
		if (storedQueries != null) {
			return storedQueries;
		}
		
		synchronized (GETSTOREDQUERIES_LOCK) {
			// In case the lock was waiting & the queries were loaded by another thread
			if (storedQueries != null) {
				return storedQueries;
			}

			final StoredQueriesInfo info = new StoredQueriesInfo();
			final File dropBoxFolder = new File(RRSAppInitializer.getAppStaticContextInfo().getAppContextConfigDir(), STOREDQUERIES_DROPBOX);
			// File.list() returns null if the folder is missing or unreadable; nothing is kept
			// then, so a later call reads the folder again.
			final String[] files = dropBoxFolder.list();
			if (files == null) {
				logger.warn("Stored queries folder cannot be read: " + dropBoxFolder);
				return info;
			}
			for (String file : files) {
				// Other names are ignored, and the check is case-sensitive, so a file ending in
				// .XML is skipped.
				if (file.endsWith(STORED_QUERY_FILE_EXTENSION)) {
					try {
						StoredQueryModel storedQueryModel = StoredQueryModel.create(context, new File(dropBoxFolder, file));
						info.queryList.add(storedQueryModel);
						info.queriesByUrl.put(storedQueryModel.getUrl(), storedQueryModel);
					}
					catch (JenaException e) {
						logger.warn("Exception parsing stored query " + file, e);
					}
				}
			}
			storedQueries = info;
			return storedQueries;
		}
	}
	
	/**
	 * Compared with the lower-cased query string, so ?Reload matches but ?reload&x=1 does not.
	 */
	private static final Object COMMAND_RELOAD = "reload";
	
	/**
	 * Executes the stored query matching the request URI, or reloads all stored queries when the query string is "reload".
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		
		String requestURI = RequestUtils.getRequestURI(request);
		
		int queryIndex = requestURI.indexOf("?");
		if (queryIndex > -1 && COMMAND_RELOAD.equals(requestURI.substring(queryIndex + 1).toLowerCase())) {
			// Holding the lock across clear and load makes fast-path readers that now see null
			// wait here. The nested getStoredQueries re-enters the same lock, which Java allows.
			synchronized(GETSTOREDQUERIES_LOCK){
				storedQueries = null;
				StoredQueryExecutor.clearCaches();
				getStoredQueries(context);
				// Set only when loading did not throw. An unreadable folder still gives 200, with
				// storedQueries left null.
				response.setStatusCode(200);
			}
			return;
		}
		
		final StoredQueryModel storedQueryModel = getStoredQueries(context).queriesByUrl.get(requestURI);
		
		// Unlike GET, an unknown URI here is a not-found error rather than the list.
		if (storedQueryModel == null)
			throw RRSException.newNotFoundException(MessageFormat.format(ServerMessages.StoredQueryServiceInternal_1, new String[]{requestURI}));
		
		// The map is passed unchanged to the query and, on failure, into the error message.
		Map parameterMap = (Map) context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		QueryServiceUtil.QueryResponse queryResponse = null; 
		try {
			queryResponse = storedQueryModel.execute(context, parameterMap);
		} catch (RRSException rrsException) {
			// A 304 from the query is not an error: the status is set, queryResponse stays null,
			// and no body is written below.
			if (304 != rrsException.getErrorCode()) {
				throw rrsException;
			}
			response.setStatusCode(304);
		} catch (Exception e) {
			throw RRSException.newJFS500Exception(MessageFormat.format(ServerMessages.StoredQueryServiceInternal_2, new String[]{storedQueryModel.getIdentifier(), paramMapToString(parameterMap)}), e);
		}
		if (queryResponse != null) {
			// A 401 result is not copied to the response. It is thrown as an unexpected response
			// carrying a new HTTP/1.1 401 status line.
			if (queryResponse.statusCode == 401) {
				ProtocolVersion pv = new ProtocolVersion("HTTP", 1, 1);
				BasicStatusLine bsl = new BasicStatusLine(pv, 401, "Unauthorized");
				BasicHttpResponse resp = new BasicHttpResponse(bsl);
				throw new UnexpectedResponseException(resp);
			}
			// Headers, the result stream and the status code come from the query response; the
			// stream is handed to the entity, not read here.
			HttpClientUtil.setResponseHeaders(response, queryResponse.responseHeaders, requestURI);
			BasicHttpEntity outEntity = new BasicHttpEntity();
			response.setEntity(outEntity);
			outEntity.setContent(queryResponse.results);
			response.setStatusCode(queryResponse.statusCode);
		}
	}

	/**
	 * Joins entries as key=value with commas and no spaces, in the map's iteration order. For
	 * example, a mapped to {"x","y"} gives a=[x,y].
	 */
	private String paramMapToString(Map parameters) {
		StringBuffer sb = new StringBuffer();
		for (Object key : parameters.keySet()) {
			if (sb.length() != 0) {
				sb.append(',');
			}
			sb.append(key.toString());
			sb.append('=');
			sb.append(paramValueToString(parameters.get(key)));
		}
		return sb.toString();
	}

	private String paramValueToString(Object object) {
		// Only Object arrays recurse. Primitive arrays are not Object[] and fall to toString.
		if (object instanceof Object[]) {
			Object[] objectArray = (Object[]) object;
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			for (Object obj : objectArray) {
				// The buffer already holds '[', so a length above 1 means an element was written.
				// Nested arrays recurse, so {{1,2},3} gives [[1,2],3].
				if (sb.length() > 1) {
					sb.append(',');
				}
				sb.append(paramValueToString(obj));
			}
			sb.append(']');
			return sb.toString();
		}
		else {
			return object.toString();
		}
	}
}
