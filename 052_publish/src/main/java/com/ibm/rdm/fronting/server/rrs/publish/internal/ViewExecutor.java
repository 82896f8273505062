/*
 * Turns saved views, or a view body given directly, into a comma-separated list of resource ids.
 * It runs the view services in-process through the command runner. Each saved view is fetched with
 * an internal GET, and its body is posted back with execute=true; result pages are followed until
 * no next page remains. The ids found are then adjusted with the caller's add and remove lists
 * before being joined.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.views.ViewGetRequest;
import com.ibm.rdm.fronting.server.rrs.views.ViewPostRequest;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.InternalContextUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.entity.InputStreamEntity;

public class ViewExecutor {

	private final IInternalDomainService domainService;
	private IInternalHttpServiceExecutionContext context;

	public ViewExecutor(IInternalDomainService domainService, IInternalHttpServiceExecutionContext context) {
		this.domainService = domainService;
		this.context = context;
	}
	
	public String getResourceIds(String[] viewIds, String[] addResourceIds, String[] removeResourceIds) throws Exception {
		// The ids from all views are concatenated in view order, with no duplicate removal.
		List<String> resourceIds = executeViews(viewIds);
		resourceIds = addAndRemoveIds(resourceIds, addResourceIds, removeResourceIds);
		return toCSV(resourceIds);
	}
	
	public String getResourceIds(String viewContent, String[] addResourceIds, String[] removeResourceIds) throws Exception {
		List<String> resourceIds = executeView(viewContent);
		resourceIds = addAndRemoveIds(resourceIds, addResourceIds, removeResourceIds);
		return toCSV(resourceIds);
	}
	
	private String toCSV(List<String> resourceIds) {
		StringBuilder stringBuilder = new StringBuilder();
		for (String resourceId : resourceIds) {
			stringBuilder.append(resourceId);
			stringBuilder.append(",");
		}
		// The trailing comma is removed, so ["a", "b"] gives "a,b" and an empty list gives "".
		if (stringBuilder.toString().endsWith(",")) {
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		}
		
		return stringBuilder.toString();
	}

	private List<String> executeViews(String[] viewURIs) throws Exception {
		List<String> resourceIds = new ArrayList<String>();
		for (String uri : viewURIs) {
			String url = Config.getInstance().getRDMFrontSideURL() + "/" + "views" + "/" + uri;
			IInternalHttpServiceExecutionContext newContext = InternalContextUtil
					.createContext(context, HttpConstants.HttpMethod.GET, url);
			try {
				IRRSServiceCommand viewGetCommand = ViewGetRequest.create(newContext, domainService);
				ICommandRunnerService commandRunner = newContext.getService(ICommandRunnerService.class);
				// After runCommand returns, the fetched view definition is read from the derived
				// context's response entity.
				commandRunner.runCommand(viewGetCommand);

				HttpEntity httpEntity = newContext.getResponse().getEntity();
				
				// call view_post service internally on executing a view
				List<String> results = executeView(StreamUtil.readStream(httpEntity.getContent()));
				resourceIds.addAll(results);
			} catch (UnexpectedResponseException e) {
				// skip views that are not found or gone
				if (404 != e.getResponse().getStatusLine().getStatusCode() &&
					410 != e.getResponse().getStatusLine().getStatusCode()) {
					throw e;
				}
			}
		}
		
		return resourceIds;
	}

	private List<String> executeView(String viewContent) throws Exception {
		String url = Config.getInstance().getRDMFrontSideURL() + "/" + "views" + 
				"?execute=true&fullObject=false&size=512&count=true&page=1";
		
    	QueryResults queryResults = getViewResults(url, viewContent);
     	String nextPageUrl = null;
    	
		List<String> resourceIds = new ArrayList<String>();
		// Each pass adds one page's ids, then fetches the next page by posting the same view body
		// to that page's URL; the loop ends when a page has no next page URL.
		while (queryResults != null) {
			for (Result result : queryResults.getResults()) {
				// Every result is expected to carry a binding named "R1", whose URI identifies the
				// resource.
				Binding binding = result.getBindingByName("R1");
				String resourceUri = binding.getUri();
				// the resource id is taken as everything after the last '/'
				resourceUri = resourceUri.substring(resourceUri.lastIndexOf('/') + 1);
				resourceIds.add(resourceUri);
			}
			
			if (queryResults.getNextPageUrl() != null) {
				nextPageUrl = queryResults.getNextPageUrl();
				queryResults = getViewResults(nextPageUrl, viewContent);
			} else {
				queryResults = null;
			}
		}
		
		return resourceIds;
	}

	private QueryResults getViewResults(String url, String viewContent) 
			throws Exception {
		IInternalHttpServiceExecutionContext newContext = InternalContextUtil.createEntityContext(context,
				HttpConstants.HttpMethod.POST, url);
		
		// The body is encoded as UTF-8, and the entity length is the byte count, not the character
		// count.
		byte[] viewBytes = viewContent.getBytes(CharSet.Utf8.toString());
		HttpEntity httpEntity = new InputStreamEntity(new ByteArrayInputStream(viewBytes), viewBytes.length);
		// The context made by createEntityContext is cast to a request that can carry an entity,
		// so the view body can be attached.
		HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest)newContext.getRequest();
		request.setEntity(httpEntity);
		
		IRRSServiceCommand viewPostCommand = ViewPostRequest.create(newContext, domainService);
		ICommandRunnerService commandRunner = newContext.getService(ICommandRunnerService.class);
		commandRunner.runCommand(viewPostCommand);
		
		// The parsed results are read from the response entity that the command left on the
		// derived context.
		QueryResultsParser qrp = new QueryResultsParser(newContext.getResponse().getEntity().getContent());
		return qrp.getQueryResults();
	}

	private List<String> addAndRemoveIds(List<String> resourceIds, String[] addResourceIds, String[] removeResourceIds) {
		// Added ids are appended before removal runs, so an id that is in both lists ends up
		// absent.
		if (addResourceIds != null) {
			for (String resourceId : addResourceIds) {
				resourceIds.add(resourceId);
			}
		}
		
		if (removeResourceIds != null) {
			// Removes every occurrence, so an id listed twice by the views is dropped
			// entirely.
			resourceIds.removeAll(Arrays.asList(removeResourceIds));
			
			return resourceIds;
		} else {
			return resourceIds;
		}
	}
}
