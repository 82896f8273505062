package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.jpi.internal.JAFQuerySparqlCollector;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.LinksCacheNagger;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("restriction")
public class PubResourceContext
{
    private static final Log logger = LogFactory.getLog(PubResourceContext.class);

    private final Tracer _tracer;
    
	private HistoryInfo historyInfo = null;
	
	/**
	 * The nagger is created for the default global configuration, the same one the ETL query runs
	 * against.
	 */
	private LinksCacheNagger etlCacheNagger = new LinksCacheNagger("http://DEFAULT.GC"); 


	
	/**
	 * Queries the repository project by project for links between artifacts, and initializes
	 * the provided cache from the results of those queries.
	 * 
	 * The queries are executed in the context of the default global configuration; archived and
	 * CM enabled projects are skipped, and only links whose concepts have a version in the
	 * project's default configuration are cached.
	 * After the processing is finished, the cache is marked as initialized, so that it can be safely 
	 * consumed by multiple threads/other actors from that point on.
	 * 
	 * @param linksMap The cache that will be filled with links retrieved from the repository.
	 * 
	 * @throws BadConfigurationException The default configuration of a project cannot be obtained.
	 */
	private void etlQueryForRepositoryLinksAndInitializeTheCache(SelfAwareLinksMap linksMap) throws BadConfigurationException {
	    final String _source = Tracer.getSource(this, "etlQueryForRepositoryLinksAndInitializeTheCache");
	    _tracer.call(_source, linksMap);
	    
	    // Only the first caller builds the cache. A map that is already initialized, or is being
	    // initialized, is returned unchanged.
	    if (!linksMap.requiresInitialization()) {
                _tracer.warn("Links cache already initialized");
                _tracer.endCall(_source);
                return;
	    }
	    
	    linksMap.startInitialization();
	    _tracer.debug("Initialization started");

	    // Nagging starts only after this caller has claimed initialization. It does not start when
	    // the cache was already initialized.
	    etlCacheNagger.startNagging();
	    
	    PublishService.logger.info("Building the ETL links cache...");
	    
	    QueryParams params = new QueryParams();
	    
	    // The repository-wide link query can run for a long time, so the timeout is turned off
	    // both by value and by flag.
	    params.setQueryTimeout(-1L);
	    
	    params.setEnableQueryTimeout("false");
	    
	    params.setSyntax("ARQ");
	    
	    params.setPreauthorizedUser();
	    
	    // Run in the context of the default configuration
	    params.setConfigurationUri(null);
	    // This matches the nagger's configuration, so every project is queried against the default
	    // global configuration.
	    params.setGlobalConfigurationUri("http://DEFAULT.GC");
	    
	    IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
	    List<IJAFProjectArea> projectAreas = ((IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class)).getAllProjectAreas();
	    int noOfProjectsInRepository = projectAreas.size();
	    Iterator<IJAFProjectArea> projectIterator = projectAreas.iterator();
	    boolean goOn = false;
	    int totalRepositoryLinks = 0;
	    long totalTime = 0;
	    do {
	        _tracer.debug("Selecting next available project");
	        
	        String currentProjectUrl = null;
	        if (projectIterator.hasNext()) {
	            IJAFProjectArea projectArea = projectIterator.next();
	            
	            // goOn is taken right after next(), before the skip checks. A 'continue' in this
	            // do-while jumps to the loop condition, so skipping a project still moves on to
	            // the next one. When the last project is skipped, the loop ends.
	            goOn = projectIterator.hasNext();
	            
	            // This counts every project taken from the iterator, skipped ones included. It
	            // only feeds the "projects left" log message.
	            noOfProjectsInRepository --;
	            
	            currentProjectUrl = projectArea.getUrl();
	            if (projectArea.isArchived()) {
                        _tracer.warn(currentProjectUrl + " is archived", currentProjectUrl);
                        PublishService.logger.info("Skipping archived project " + currentProjectUrl);
                        continue;
	            }
	            
	            if (ProjectAreaService.isCMEnabled(currentProjectUrl)) {
                        _tracer.debug(currentProjectUrl + " is CM enabled", currentProjectUrl);
                        PublishService.logger.info("Skipping CM enabled project " + currentProjectUrl);
                        continue;
	            }
	        } else {
	            _tracer.debug("No more projects");
	            break;
	        }
	        
	        String sparql = getRepositoryLinksQuery(currentProjectUrl);

	        QueryParams qParams = (QueryParams) params.copy(new QueryParams());
                qParams.setQuery(sparql);

                PublishService.logger.info(String.format("Querying links for project %s (%s projects left)...", currentProjectUrl, noOfProjectsInRepository));
                
                _tracer.debug("Querying for links", currentProjectUrl, noOfProjectsInRepository);

                long start = System.currentTimeMillis();	                    

                _tracer.debug("Running sparql for project " + currentProjectUrl, sparql, qParams);

                IServiceResponse queryResponse = queryService.query(qParams);
                
                QueryResults queryResults = (QueryResults) queryResponse.getAdapter(QueryResults.class);
                if (queryResults == null) {
                    _tracer.warn("Null query results for the links query", qParams);
                    // A missing adapter stops the whole loop, not just this project. The cache is
                    // still marked initialized below with whatever was gathered so far.
                    break;
                }
                
                List<Result> results = queryResults.getResults();
                if (results == null) {
                    _tracer.warn("Null results for the links query", qParams);
                    break;
                }
                int totalResults = results.size();
                totalRepositoryLinks += totalResults;
         
                      
        
                _tracer.debug("Processing link results", results);
                
                // The results are keyed by the link resource URI. If one link appears twice, only
                // the last row is kept, so totalResults can be larger than the number of keys.
                Map<String,Result> linkResults = processLinkResults(results);        
                
                
                Set<String> concepts = linkResults.keySet();
            
                // This time covers only the query. It is measured again below if the version
                // lookup and filtering run.
                long elapsed = System.currentTimeMillis() - start;
                
                // When a project returns no links, the default configuration lookup and the
                // version lookup are skipped. That project's time is also not added to totalTime.
                if (!concepts.isEmpty()) {
                    
                    ReportingConfiguration defaultConfiguration = getDefaultConfiguration(currentProjectUrl);

                    _tracer.debug("Getting versions for concepts", concepts.size());
                    
                    Map<String,IVersionInfo> activeLinks = getConfigCacheService().getVersionsForConcepts(defaultConfiguration.getLocalUri(), concepts);
                        
                    int filteredResults = 0;
                        
                    _tracer.debug("Filtering out concepts");
                    
                    for (String concept : concepts) {
                        // Only links whose concept has a version in the project's default
                        // configuration go into the cache. Links with no version there are
                        // dropped.
                        if (activeLinks.get(concept) != null) {
                            Result linkResult = linkResults.get(concept);
                            processLinkQueryResult(linkResult, linksMap);
                            filteredResults++;
                        }
                    }            
                    
                    elapsed = System.currentTimeMillis() - start;
                    
                    totalTime += elapsed;
                    
                    // This logs only when more than 10% of the links were dropped. For example,
                    // with 100 results and 85 kept, 85 < 90, so "15 out of 100" is logged. With 95
                    // kept, nothing is logged.
                    if (filteredResults < (totalResults * 0.9)) {                  
                        PublishService.logger.info(String.format("%d out of %d links were filtered out", totalResults - filteredResults, totalResults));
                    }
                }
                
                PublishService.logger.info(String.format("Querying links for project %s took %d ms and returned %d links", currentProjectUrl, elapsed, totalResults));
	    } while (goOn);
	    
	    PublishService.logger.info(String.format("%d artifacts with %d links cached after %s ms", linksMap.getSize(), totalRepositoryLinks, totalTime));	

	    // finishInitialization is reached after a normal end or after a null-result break. An
	    // exception thrown from the query or the configuration lookup skips it.
	    linksMap.finishInitialization();
	    _tracer.endCall(_source);
	}
	
	
	/**
	 * The input rows are expected to bind "resource". The returned map has one entry per distinct
	 * link URI.
	 */
	private static Map<String, Result> processLinkResults(List<Result> results) {
	    Map<String,Result> ends = Maps.newHashMap();
	    
	    for(Result result : results) {
	        String resource = result.getBindingByName("resource").getUri();

	        ends.put(resource, result);
	    }

	    return ends;
	}
	
	/**
	 * Executes a SPARQL query over the repository to retrieve links between artifacts, and initializes
	 * the provided cache from the results of that query.
	 * 
	 * In ETL mode, or when the given project is not CM enabled, the query is run project by project
	 * in the context of each project's default configuration, skipping archived and CM enabled projects.
	 * Otherwise it is run once in the context of the current configuration, if there is one.
	 * After the processing is finished, the 
	 * cache is marked as initialized, so that it can be safely consumed by multiple threads/other
	 * actors from that point on.
	 * 
	 * @param linksMap The cache that will be filled with links retrieved from the repository.
	 * 
	 * @throws BadConfigurationException A {@code ReportingConfiguration} that cannot be applied
	 * to a {@code QueryParams} is used.
	 */
	private synchronized void queryForRepositoryLinksAndInitializeTheCache(SelfAwareLinksMap linksMap, String project, String mapToken) throws BadConfigurationException {
	    final String _source = Tracer.getSource(this, "queryForRepositoryLinksAndInitializeTheCache");
	    _tracer.call(_source, linksMap, project, mapToken);
	    
	    if (!linksMap.requiresInitialization()) {
                _tracer.warn("Links cache already initialized");
                _tracer.endCall(_source);
                return;
	    }
	    
	    linksMap.startInitialization();
	    _tracer.debug("Initialization started");

	    final Stopwatch timer = Stopwatch.createStarted();
	    
	    String sparql = getRepositoryLinksQuery();
	    
	    QueryParams params = new QueryParams();
	    
	    params.setQueryTimeout(-1L);
	    
	    params.setEnableQueryTimeout("false");
	    
	    params.setSyntax("ARQ");

	    params.setSize(100);
                
	    params.setAutoPage(false);

	    params.setPreauthorizedUser();

	    ReportingConfiguration configuration = getConfiguration();

	    // Per-project querying against the default configuration happens in ETL mode, or when the
	    // requested project is not CM enabled. Otherwise the current configuration, if any, is
	    // applied once.
	    boolean runAcrossOptOutProjects = isEtlMode() || (project != null && !ProjectAreaService.isCMEnabled(project));

	    if (runAcrossOptOutProjects) {
                // Run in the context of the default configuration
                params.setConfigurationUri(null);
                params.setGlobalConfigurationUri("http://DEFAULT.GC");
	    } else if (configuration != null) {
                configuration.apply(params);                    
	    }

	    params.setQuery(sparql);

	    
	    
	    IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
	    List<IJAFProjectArea> projectAreas = ((IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class)).getAllProjectAreas();
	    int noOfProjectsInRepository = projectAreas.size();
	    
	    Iterator<IJAFProjectArea> projectIterator = projectAreas.iterator();

	    // Without runAcrossOptOutProjects, the body runs exactly once. With it, 'continue'
	    // re-tests a condition that stays true, so only the exhausted-iterator 'break' ends the
	    // loop.
	    do {
	        // Each pass starts from a fresh copy of the shared params. This keeps one project's
	        // context, configuration and query from leaking into the next.
	        QueryParams qParams = (QueryParams) params.copy(new QueryParams());
	        
	        String currentProjectUrl = null;
	        
	        if (runAcrossOptOutProjects) {
	            if (projectIterator.hasNext()) {
                        IJAFProjectArea projectArea = projectIterator.next();

                        noOfProjectsInRepository --;
                        
                        currentProjectUrl = projectArea.getUrl();
                        if (projectArea.isArchived()) {
                            _tracer.warn(currentProjectUrl + " is archived", currentProjectUrl);
                            PublishService.logger.info("Skipping archived project " + currentProjectUrl);
                            continue;
                        }
                        
                        if (ProjectAreaService.isCMEnabled(currentProjectUrl)) {
                            _tracer.debug(currentProjectUrl + " is CM enabled", currentProjectUrl);
                            PublishService.logger.info("Skipping CM enabled project " + currentProjectUrl);
                            continue;
                        }
                        
                        qParams.setProjectContext(currentProjectUrl);
                        
                        // This overwrites the outer configuration. After the loop, and in the log
                        // lines below, it holds the default configuration of the last project
                        // queried.
                        configuration = getDefaultConfiguration(currentProjectUrl);
                        configuration.apply(qParams);                    
                        
                        String projectScopedSparql = getRepositoryLinksQuery(currentProjectUrl);
                        qParams.setQuery(projectScopedSparql);                        
                        
                        _tracer.debug("Running sparql", projectScopedSparql, runAcrossOptOutProjects, configuration);
	            } else {
	                break;
	            }
	        }
	        
                // Rows are handed to the collector one at a time as the query streams. They go
                // straight into the cache instead of being gathered into a result list.
                qParams.setSparqlCollector(new JAFQuerySparqlCollector() {
                    
                    @Override
                    public boolean processQueryResult(Result result) {
                        processLinkQueryResult(result, linksMap);
                        
                        // Touch the map every minute so that it is not scrubbed while the query is still running
                        if (timer.elapsed(TimeUnit.MILLISECONDS) > (1 * 60 * 1000)) {
                            _tracer.debug(timer.elapsed(TimeUnit.SECONDS) + " seconds elapsed. Accessing the map " + mapToken);
                            ShortLivedAutoScrubber.getMap(mapToken, SelfAwareLinksMap.class);
                            timer.reset();
                            timer.start();
                        }
                        return true;
                    }
                });

                // A configuration, when one is set, takes precedence over the URI already on the
                // params. This value is used only for logging.
                String queryConfigurationUrl = (configuration != null) ? configuration.getUri() : qParams.getConfigurationUri();
    
                if (runAcrossOptOutProjects) {
                    PublishService.logger.info(String.format("Querying links for project %s (%s projects left)...", currentProjectUrl, noOfProjectsInRepository));
                } else {
                    PublishService.logger.info(String.format("Querying links for configuration %s...", queryConfigurationUrl));
                }
                
                _tracer.debug("Querying for links", runAcrossOptOutProjects, currentProjectUrl, noOfProjectsInRepository, queryConfigurationUrl);
                
                long start = System.currentTimeMillis();	                    
    
                queryService.query(qParams);
                
                long elapsed = System.currentTimeMillis() - start;

                if (runAcrossOptOutProjects) {
                    PublishService.logger.info(String.format("Querying links for project %s took %d ms", currentProjectUrl, elapsed));
                } else {
                    PublishService.logger.info(String.format("Querying links for configuration %s took %d ms", queryConfigurationUrl, elapsed));                    
                }
	    } while (runAcrossOptOutProjects);

	    // In per-project mode this size covers all projects together, not just the last one.
	    PublishService.logger.info(String.format("%d links cached", linksMap.getSize()));	

	    linksMap.finishInitialization();
	    _tracer.endCall(_source);
	}
	
	private static String getRepositoryLinksQuery() {
		StringBuilder sparql = new StringBuilder("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sparql.append("SELECT ?resource ?subject ?object ?predicate ?resourceContext \n");
		sparql.append("WHERE {\n");
		sparql.append("GRAPH ?g {\n");
		sparql.append("?resource rdf:type <http://www.ibm.com/xmlns/rdm/rdf/Link> .\n");		
		sparql.append("?resource rdf:subject ?subject .\n");
		sparql.append("?resource rdf:object ?object .\n");	
		sparql.append("?resource rdf:predicate ?predicate .\n");		
		sparql.append("?resource jazz:resourceContext ?resourceContext .\n");
		sparql.append("}\n");
		sparql.append("}");
		
		return sparql.toString();
	}
	
	private static String getRepositoryLinksQuery(String projectUrl) {
                StringBuilder sparql = new StringBuilder("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
                sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
                sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
                sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
                sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
                sparql.append("SELECT ?resource ?subject ?object ?predicate ?resourceContext \n");
                sparql.append("WHERE {\n");
                sparql.append("GRAPH ?g {\n");
                sparql.append("?resource rdf:type <http://www.ibm.com/xmlns/rdm/rdf/Link> .\n");              
                // This restricts the query to links whose resource context is the given project.
                // The unfiltered context is still selected so each row carries it.
                sparql.append("?resource jazz:resourceContext <" + projectUrl + "> .\n");              
                sparql.append("?resource jazz:resourceContext ?resourceContext .\n");
                sparql.append("?resource rdf:subject ?subject .\n");
                sparql.append("?resource rdf:object ?object .\n");      
                sparql.append("?resource rdf:predicate ?predicate .\n");                
                sparql.append("}\n");
                sparql.append("}");
                
                return sparql.toString();
        }

        /**
         * Each link is stored under both its subject and its object, so it can be found from
         * either end. If the subject equals the object, the same result is added twice to one
         * list.
         */
        public void processLinkQueryResult(Result result, SelfAwareLinksMap linksMap) {            
            String linkSource = result.getBindingByName("subject").getUri();
            String linkTarget = result.getBindingByName("object").getUri();
            
            List<Result> sourceResult = linksMap.get(linkSource);
            // A new list is not in the map yet, which is why the put below is needed. For an
            // existing list, the put stores the same list again.
            if(sourceResult == null) {
                sourceResult = new ArrayList<Result>();
            }
            sourceResult.add(result);            
            linksMap.put(linkSource, sourceResult);
            
            List<Result> targetResult = linksMap.get(linkTarget);
            if(targetResult == null) {
                targetResult = new ArrayList<Result>();
            }
            targetResult.add(result);            
            linksMap.put(linkTarget, targetResult);
 	}

	public boolean hasHistoryInfo()
	{
		if(historyInfo != null)
			return true;
		return false;
	}
}
