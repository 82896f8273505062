/*
 * Runs a free-text query limited to one namespace under the front-side URL, and to the project
 * context when one is set. It caps the hits at maxResults and, when bindings or a reuse-enabled
 * view state are requested, turns hit artifacts into the bindings that point at them. Subclasses
 * implement search on top of textSearch and may override getNamespaceToSearch. The setters must be
 * called before textSearch, because it reads maxResults, viewState and includeBindings.
 */
package com.ibm.rdm.fronting.server.services.query.internal;

import com.google.common.collect.ArrayListMultimap;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingFinder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingFinder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TextSearch<R>{
	private static Log logger = LogFactory.getLog(TextSearch.class);
	protected static final String RESOURCE_CONTEXT = "http://galbenia.net/xmlns/foundation/1.0/resourceContext";
	protected static final String IS_PART_OF = "http://purl.org/dc/terms/isPartOf";
	private static final String DEFAULT_PART = RRCConstants.Service.Resources.getName();
	private static final int ADD_BINDINGS_PAGE_SIZE = 512;
	
	/**
	 * Starts from the configured text-search limit and can be replaced by setMaxResults; it is
	 * both the query limit and the trim cap.
	 */
	protected int maxResults;
	/**
	 * Set to true by trimResults whenever a list had to be cut to maxResults.
	 */
	protected boolean partialResults;
	protected InternalHttpExecutionContext context;
	protected ICommandRunnerService commandRunner;
	protected static int searchNumber;
	protected ViewState viewState;
	/**
	 * Either this flag or a reuse-enabled view state turns on binding expansion in textSearch.
	 */
	protected boolean includeBindings = false;

	/**
	 * Reads the result limit and command runner from the Activator service registry, so that
	 * registry must be available at construction.
	 */
	public TextSearch(InternalHttpExecutionContext context){
		this.maxResults = Activator.getInstance().getService(IConfig.class).getTextSearchMaxResults();
		this.context = context;
		this.commandRunner = Activator.getInstance().getService(ICommandRunnerService.class);
	}
	
	public abstract R search(String searchString, String moduleURL);

	/**
	 * The returned segment is appended to the front-side URL to build the isPartOf filter.
	 */
	protected String getNamespaceToSearch() {
		return DEFAULT_PART;
	}

	protected List<SearchResult> textSearch(String searchString, String moduleURL) {
		// A blank or whitespace-only moduleURL counts as no module.
		boolean searchInModule = moduleURL!=null && moduleURL.trim().length()>0;
		List<SearchResult> results = luceneSearch(searchString);
		
		// Trimming before expansion means at most maxResults artifacts are looked up for bindings.
		results = trimResults(results);
		
		boolean reuse = viewState !=null && viewState.isReuseEnabled();
		boolean addBindings = includeBindings || reuse;
		if(addBindings){
			try{
				// Inside a module, each hit is replaced by its bindings in that module's
				// structure, and hits with no binding there are dropped.
				if(searchInModule){
					
					Iterator<SearchResult> luceneResultsIt = results.iterator();
					List<SearchResult> scopedLuceneResults = new ArrayList<SearchResult>();
					IModuleStorage storage = ModuleStorage.create(context);
					Module module = storage.getModuleStructureStorage().getModuleStructure(moduleURL, false);
					// One artifact can map to several bindings, and each becomes its own result
					// carrying the artifact's score; for example, hit A scoring 0.8 and bound
					// twice yields two results that both score 0.8.
					ArrayListMultimap<String,Binding> mapBoundArtifactToBinding = module.getRoot().toMapBoundArtifactToBinding();
					
					
					while(luceneResultsIt.hasNext()){
						SearchResult currentLuceneHit = luceneResultsIt.next();
						// QUESTION: do we need to take into account certain binding types
						//e.g. is it a bad idea to add the collection artifact?
						List<Binding> bindingURLsForCA = mapBoundArtifactToBinding.get(currentLuceneHit.url);
						// ArrayListMultimap.get returns an empty list for an absent key, so the
						// isEmpty test is what skips unbound hits.
						if((bindingURLsForCA!=null) && (!bindingURLsForCA.isEmpty())){
							for(Binding currentBinding : bindingURLsForCA){
								SearchResult newSearchResult = new SearchResult();
								newSearchResult.url = currentBinding.getUrl();
								newSearchResult.score = currentLuceneHit.score;
								scopedLuceneResults.add(newSearchResult);	
							}					
						}
					}
					results = scopedLuceneResults;
						
				} else{
					// Outside a module, binding results are appended after the original artifact
					// hits instead of replacing them.
					addBindings(results);
				}
			}catch(Throwable t){
				logger.error("Something went wrong when attempting to scope the lucene query to a module",t);
				throw new RuntimeException("Error during text search: " + t, t);
			}
		}
		
		// Expansion can grow the list; for example, maxResults 100 with 100 hits bound twice gives
		// 200 results, which are cut to the first 100 and flag partialResults.
		results = trimResults(results);

		return results;
	}

	private List<SearchResult> luceneSearch(String searchString) {
		Map<String,String[]>  paramMap = new HashMap<String, String[]>();
		String resourceContext = context.getProjectContext();
		// An empty project context adds no resource-context filter.
		if (resourceContext != null && !resourceContext.equals("")) {
			paramMap.put(TextSearch.RESOURCE_CONTEXT,new String[] { resourceContext });
		}
		String isPartOf =Config.getInstance().getRDMFrontSideURL() + "/" + getNamespaceToSearch();
		paramMap.put(TextSearch.IS_PART_OF,new String[] { isPartOf });
		HashMap<String, String> returnedProps = new HashMap<String, String>();
		List<SearchResult> results  = null;
		try {
			long t1 = System.currentTimeMillis(); 
			try{
				results = QueryServiceUtil.performTextSearch(searchString, null, context, returnedProps, paramMap,maxResults);
			}
			finally{
				if (logger.isDebugEnabled())
					logger.debug("Free text search took: " + (System.currentTimeMillis() - t1) + "ms and returned " + (results == null ? 0 : results.size()) + " results");
			}
		} catch (Exception e) {
			throw new RuntimeException("Error during text search: " + e, e);
		}
		return results;
	}

	
	private List<SearchResult> trimResults(List<SearchResult> results) {
		if (results.size() > maxResults) {
			this.partialResults = true;
			// subList returns a view backed by the input list, not a copy.
			results = results.subList(0, maxResults);
		}
		return results;
	}
	
	/**
	 * With a page size of 512, 1100 artifacts are queried as 0–511, 512–1023 and 1024–1099.
	 */
	private void addBindings(List<SearchResult> results){
		List<String> allBoundArtifacts = new ArrayList<String>();
		Map<String,String> artifactToScoreMap = new HashMap<String, String>();
		for (SearchResult result : results) {	
			allBoundArtifacts.add(result.url);	
			// If a URL repeats among the hits, the map keeps the last hit's score.
			artifactToScoreMap.put(result.url, result.score);
		}
		// Shared across pages, so a binding found from several artifacts or pages is added only
		// once; it tracks only binding URLs, not the original hits.
		Set<String> resultsSet = new HashSet<String>();
		
		// look up the bindings in pages of bound artifacts
		for(int i=0;i< allBoundArtifacts.size() ; i+=ADD_BINDINGS_PAGE_SIZE){
			
			List<String> boundArtifacts = allBoundArtifacts.subList(i, Math.min(allBoundArtifacts.size() , i+ADD_BINDINGS_PAGE_SIZE));
			
			addPageOfBindings(results, resultsSet, artifactToScoreMap, boundArtifacts);
			
		}
		
	}

	private void addPageOfBindings(List<SearchResult> results, Set<String> resultsSet, Map<String, String> artifactToScoreMap, List<String> boundArtifacts) {
		try{
			IModuleStorage moduleStorage = ModuleStorage.create(context);
			IBindingFinder bindingFinder = new BindingFinder(moduleStorage);
			QueryResults queryResults = bindingFinder.findByBoundArtifacts(boundArtifacts);
			if((queryResults!=null) && (queryResults.getResults()!=null)){
				for (Result result : queryResults.getResults()){
					// Each result row names a binding and its boundArtifact; the score is copied
					// from the hit for that artifact.
					String binding = result.getBindingByName("binding").getUri();
					String boundArtifact = result.getBindingByName("boundArtifact").getUri();
					SearchResult sr = new SearchResult();
					sr.url = binding;
					sr.score = artifactToScoreMap.get(boundArtifact);
					if(!resultsSet.contains(binding)){
						results.add(sr);
						resultsSet.add(binding);
					}
				}
			}
		}catch (Exception e){
			throw new RuntimeException("Error during text search: " + e, e);
		}
	}

	/**
	 * Empty hook that subclasses can override.
	 */
	public void cleanup() {

	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public boolean isPartialResults() {
		return partialResults;
	}

	public void setViewState(ViewState viewState) {
		this.viewState = viewState;
	}

	public void setIncludeBindings(boolean include) {
		this.includeBindings = include;
	}

}
