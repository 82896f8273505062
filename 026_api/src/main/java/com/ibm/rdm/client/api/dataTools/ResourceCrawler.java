package com.ibm.rdm.client.api.dataTools;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ResourceCrawler {

	/**
	 * Name of the query result binding whose URI value is the resource to crawl.
	 */
	private static String RESOURCE_BINDING_NAME = "resource";
	private static int THREAD_POOL_SIZE = 10;
	private final Repository repository;	
	private final ExecutorService executor;
	private final CompletionService<String> completionService;

	public ResourceCrawler(Repository repository, boolean runAsync){
		this.repository = repository;
		
		// runAsync picks a 10-thread pool. Otherwise one thread runs the tasks in order.
		if(runAsync){
			executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		} else {
			executor = Executors.newSingleThreadExecutor();
		}
		this.completionService = new ExecutorCompletionService<String>(executor);    
	}
	/**
	 * Crawls resource against all items in repository for a specific project
	 * 
	 * @param rmo
	 *            the rest object. Must have resource context set to the project to be crawled against.
	 * @param resourceQuery
	 *            the query to return resources - must be query for a namespace on order to filter out
	 *            project specific resources
	 * @param taskBuilder
	 *            builds the task run against each resource
	 * @return List<String> the status messages for each resource that has been crawled. 
	 * @throws Exception
	 */
	public List<String> crawl(RestMethodObject rmo, final String resourceQuery, ICrawlerTaskBuilder taskBuilder) throws Exception{
		List<String> crawlStatusMessages = new ArrayList<String>();
		
		QueryResults queryResults = QueryServiceClient.query(resourceQuery, null, null, repository, rmo);		
		// Next-page links may be relative, so they are resolved against this query endpoint.
		final String queryUrl = repository.getUrlString() + "query";
		String nextPageUrl;
		// Each page is fully crawled before the next page is fetched. The loop ends when a page
		// has no next link.
		do{
			crawlResources(taskBuilder, crawlStatusMessages, queryResults);
			
			// check if there is a next page to resolve against the queryUrl and get query page if so
			nextPageUrl = queryResults.getNextPageUrl();
			if (nextPageUrl != null) {
				String resolvedNextUri = RelativeUriUtil.resolveRelativeUri(queryUrl, nextPageUrl);
				queryResults = QueryServiceClient.getQueryPage(resolvedNextUri, repository, rmo);
			}	
		}while(nextPageUrl != null);
		
		return crawlStatusMessages;
	}
	
	/**
	 * Submits one task per URI, then takes exactly that many results, so results from one page
	 * never mix with another page. Messages come back in completion order, not query order.
	 */
	private void crawlResources(ICrawlerTaskBuilder taskBuilder, List<String> crawlStatusMessages, QueryResults queryResults) {
		// The items that we will crawl against
		List<String> urisToCrawl = getResourceUrisFromResults(queryResults);
				
		for(String uri : urisToCrawl){
			// Submit tasks
			completionService.submit(taskBuilder.getTask(repository, uri));		
		}
		
		// Add all finished tasks to the list of status messages.
		try{
			for(int i = 0; i < urisToCrawl.size(); i++){				
				Future<String> f = completionService.take();
				String message = f.get();
				// A null result means the resource had nothing to report.
				if(message != null){
					crawlStatusMessages.add(message);
				}				
			}		
		} catch(InterruptedException interEx){
			// Restores the interrupt flag. The page's remaining results are abandoned.
			Thread.currentThread().interrupt();
			crawlStatusMessages.add("Thread Interrupted: " + interEx.getMessage());
		} catch (Exception ex){
			String exMessage = "!!Crawler stopped execution due to the following error: " + ex.getMessage();
			crawlStatusMessages.add(exMessage);
		}
	}	

	private List<String> getResourceUrisFromResults(QueryResults queryResults) {
		List<String> uris = new ArrayList<String>();
		for (Result result : queryResults.getResults()) {
			Binding resourceBinding = result.getBindingByName(RESOURCE_BINDING_NAME);
			// Only results whose resource binding is a URI are crawled. Literals and missing
			// bindings are skipped.
			if (resourceBinding != null && Binding.BINDING_TYPE.URI == resourceBinding.getBindingType()) {
				uris.add(resourceBinding.getUri());
			}			
		}
		return uris;
	}
}
