/*
 * Runs named SPARQL queries against the repository through a JFS client and turns query solutions
 * into impact-analysis elements and relations. Each public query method gets its text from
 * SparqlQueries and passes it to the private query method. That method times the call, logs it by
 * duration, and wraps authorization and server errors in AnalysisServicesException. createElement
 * and createRelation read bindings through the ResourceSolution and LinkedResourceSolution
 * wrappers. The remaining helpers shorten URIs or RDF nodes into display strings. The class holds
 * no instance fields, only the static logger.
 */
package com.ibm.relm.impactanalysis.relmanalysisservices.internal;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.relm.explorer.service.query.QueryUtil;
import com.ibm.relm.impactanalysis.common.ICommonFilters;
import com.ibm.relm.impactanalysis.common.impact.provider.AnalysisServicesException;
import com.ibm.relm.impactanalysis.common.impact.provider.IResultAnalysisElement;
import com.ibm.relm.impactanalysis.common.impact.provider.IResultAnalysisRelation2;
import com.ibm.relm.impactanalysis.relmanalysisservices.RELMResultAnalysisElement;
import com.ibm.relm.impactanalysis.relmanalysisservices.RELMResultAnalysisRelation;
import com.ibm.relm.lqe.LqeUnauthorizedException;
import com.ibm.relm.lqe.QueryContext;
import com.ibm.relm.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Uses SparqlQueries to query the Jena DB to create higher order Jazz api objects.
 * TODO: Requires refactoring since it has code not related to querying (Ouch)
 */
public class RELMServicesHelper {
    
    /**
     * IN means the known resource is the object of the link and the unknown resource is its
     * subject; OUT is the reverse, which is how createRelation assigns subject and object.
     */
    public enum Direction {IN, OUT};
    
    //log4j Logger
    private static final Logger LOG = Logger.getLogger(RELMServicesHelper.class);

    private static final String EMPTY_STRING = ""; 
    
    /**
     * Shared entry point for every query method here; queryName is used only in log messages, and
     * the two checked repository exceptions are rethrown as AnalysisServicesException so callers
     * see one failure type.
     */
    private ResultSet query(IBasicJfsClient jfsClient, String queryName, QueryContext context, String queryText)
    {
        try {
            long start = System.nanoTime();
            ResultSet queryResult = QueryUtil.getQueryResult(jfsClient, context, queryText);
            // Converts elapsed nanoseconds to whole milliseconds by truncation, e.g. 1,234,567,890
            // ns becomes 1234 ms.
            long timeInMS = (System.nanoTime() - start) / 1000000l;
            // The tiers are not exclusive: a 6000 ms query passes this check and the next one, so
            // it is logged both as a warning and as info.
            if (timeInMS > 5000) {
                LOG.warn(MessageFormat.format("The following query {0} took: {1,number}ms...", queryName, timeInMS));
            }
            // Queries of 500 ms or less are logged only when debug is on, and the message is
            // formatted only in that case.
            if (timeInMS > 500)
                LOG.info(MessageFormat.format("The following query {0} took: {1,number}ms...", queryName, timeInMS));
            else if (LOG.isDebugEnabled())
                LOG.debug(MessageFormat.format("The following query {0} took: {1,number}ms...", queryName, timeInMS));
            // The full query text is logged only at trace level, after the timing line.
            if (LOG.isTraceEnabled())
                LOG.trace("\n" + queryText);
            return queryResult;
        } catch (LqeUnauthorizedException e) {
            // The response headers are carried along so the caller can act on the authorization
            // failure.
            throw new AnalysisServicesException(e, e.getResponseHeaders());
        } catch (HttpInternalServerErrorException e) {
            throw new AnalysisServicesException(e);
        }
    }
    
    /**
     * Finds elements that link to the given objects; the filter lines are spliced into the query
     * as extra constraints.
     */
    public ResultSet getReferringElementsNoTypes(IBasicJfsClient jfsClient, QueryContext context, Set<String> objects, ICommonFilters filter)
    throws AnalysisServicesException
    {
        String query = SparqlQueries.inboundLinksNoTypesQuery(objects, filter);
        return query(jfsClient, "inboundLinksNoTypesQuery", context, query);
    }
    
    /**
     * Finds what the given subjects link out to, using the plain outbound sub-query rather than
     * the version or concept variants.
     */
    public ResultSet getReferredByNoTypes(IBasicJfsClient jfsClient, QueryContext context, Set<String> subjects, ICommonFilters filter)
    {
        String query = SparqlQueries.outboundLinkQueryNoTypes(subjects, filter);
        return query(jfsClient, "outboundLinkQueryNoTypes", context, query);
    }
    
    public ResultSet getTypes(IBasicJfsClient jfsClient, QueryContext context, Set<String> subjects)
    {
        String query = SparqlQueries.typesQuery(subjects);
        return query(jfsClient, "typesQuery", context, query);
    }
    
    public ResultSet getElementsDetailsNoTypes(IBasicJfsClient jfsClient, QueryContext context, Set<String> artifactsToSearch)
    {
        String query = SparqlQueries.elementDetailsQueryNoTypes(artifactsToSearch);
        return query(jfsClient, "elementDetailsQueryNoTypes", context, query);
    }

    public List<String> locateLucine(String pattern, Map<String, List<String>> filters)
    {
        throw new UnsupportedOperationException("This is dead code.");
    }

    public ResultSet locateSparql(IBasicJfsClient jfsClient, String pattern, Map<String, List<String>>filters, List<String> elementsToSearch)
    {
        throw new UnsupportedOperationException("This is dead code");
    }
    
    public ResultSet getAllTools(IBasicJfsClient jfsClient, QueryContext context)
    {
        String query = SparqlQueries.getAllToolsQuery();
        // The text is logged here and again by query when trace is enabled.
        LOG.trace("SPARQL query to fetch the list of Project Area for IA Filter is: " + query);
        return query(jfsClient, "getAllTools", context, query);
    }
    
    /**
     * tool is a domain URI; for the static domain URI, the query drops the project-area constraint
     * and covers all subjects.
     */
    public ResultSet getAllElementTypesForTools(IBasicJfsClient jfsClient, QueryContext context, String tool)
    {
        String query = SparqlQueries.typesFoundInDomainQuery(tool);
        return query(jfsClient, "getAllElementTypesForTools", context, query);
    }
    
    public ResultSet getAllLinkTypesForTools(IBasicJfsClient jfsClient, QueryContext context, String tool)
    {
        String query = SparqlQueries.predicatesFoundInDomainQuery(tool);
        return query(jfsClient, "getAllLinkTypesForTools", context, query);
    }

    public ResultSet locateSparql(IBasicJfsClient jfsClient, String pattern, Map<String, List<String>> filters) 
    {
        return locateSparql(jfsClient, pattern, filters, new ArrayList<String>());
    }

    /**
     * Public entry that wraps the raw solution so the private overload can read named bindings.
     */
    public IResultAnalysisElement createElement(QuerySolution soln)
    {
        return createElement(new ResourceSolution(soln));
    }

    private static IResultAnalysisElement createElement(ResourceSolution resourceSolution)
    {
        String resourceUri = resourceSolution.resourceUri();
        String name = resourceSolution.elementLabel();
        // Labels longer than 70 characters are cut and marked, e.g. a 100-character label becomes
        // its first 70 characters plus "...", 73 in all.
        name = name.length() > 70 ? name.substring(0,70) + "..." : name;
        return new RELMResultAnalysisElement(resourceUri, 
                name, resourceSolution.domainUri(), resourceSolution.resourceTypeUris());
    }

    /**
     * The unknown resource gets a full element built from the solution. The known one only carries
     * its URI and types, because the caller already has its details.
     */
    public static IResultAnalysisRelation2 createRelation(QuerySolution soln, Direction direction)
    {
        LinkedResourceSolution linkSoln = new LinkedResourceSolution(soln, direction);
        
        String predicateUri = linkSoln.predicateUri();
        
        IResultAnalysisElement subject;
        IResultAnalysisElement object;
        if (direction == Direction.IN) {
            subject = createElement(linkSoln.getUnknownResourceSolution());
            // An empty name and a null domain mark this as a placeholder for the already-known
            // resource.
            object = new RELMResultAnalysisElement(linkSoln.knownResourceUri(), "", null, linkSoln.getKnownResourceTypes());
        } else {
            subject = new RELMResultAnalysisElement(linkSoln.knownResourceUri(), "", null, linkSoln.getKnownResourceTypes());
            object = createElement(linkSoln.getUnknownResourceSolution());
        }
        // Requires sourceResourceDomainUri to be non-null; the link is cross-domain when the
        // source domain differs from the unknown resource's domain.
        boolean crossDomainLink = !linkSoln.sourceResourceDomainUri().equals(linkSoln.getUnknownResourceSolution().domainUri());
        
        String linkName = linkSoln.predicateLabel();
        
        // The last two arguments always put the known resource first and the unknown one second:
        // for OUT that is subject then object, for IN object then subject.
        return new RELMResultAnalysisRelation(
                linkName != null ? linkName : createNameFromUri(predicateUri),
                predicateUri,
                subject, object, crossDomainLink, direction == Direction.OUT ? subject : object, direction == Direction.IN ? subject : object);
    }
    
    /**
     * Keeps the text after the last slash and shortens it for display; uri must not be null.
     */
    public static String createNameFromUri(String uri)
    {
        String name = uri; // localName
        int slashIndex = name.lastIndexOf('/');
        int stripIndex = slashIndex;
        if (stripIndex != -1)
        {
            name = name.substring(stripIndex + 1);
        }
        // A 35-character segment becomes its first 7 characters, "...", and its last 20, for 30
        // characters in total.
        if (name.length() > 30)
        {
            name = name.substring(0, 7) + "..." + name.substring(name.length() - 20, name.length());
        }
        return name;
    }

    /**
     * Literals yield their lexical string. Resources yield either their full string or, when
     * presentable, only the part after the last '#' and '/'. Any other node, or null, yields null.
     */
    public String getQueryNodeAsString(RDFNode node, boolean presentable)
    {
        if (node == null)
            return null;
        if (node.isLiteral())
            return node.asLiteral().getString();
        else
            if (node.isResource() || node.isURIResource())
            {
                if (presentable)
                    return getLastPart(node.toString());
                else
                    return node.asResource().toString();
            }
        // unknown node type
        return null;
    }
    
    public String getLastPart(String text)
    {
        if (text == null)
            return null;
        String nodeStr = text;
        int indexOfHash = nodeStr.lastIndexOf('#');
        nodeStr = nodeStr.substring(indexOfHash + 1);
        indexOfHash = nodeStr.lastIndexOf('/');
        nodeStr = nodeStr.substring(indexOfHash + 1);
        return nodeStr;
    }
    
    public String getFirstPart(String text)
    {
        if (text == null)
            return null;
        String nodeStr = text;
        int indexOfHash = nodeStr.lastIndexOf('#');
        if (indexOfHash != -1)
            nodeStr = nodeStr.substring(0, indexOfHash);
        return nodeStr;
    }

    //Get the type tree details for the screen which creates the elements list.
    public ResultSet computeTypeTree(IBasicJfsClient jfsClient, QueryContext context, Set<String> artifactSet, ICommonFilters filter)
    {
        String query = SparqlQueries.getComputeTypeTreeQuery(artifactSet, filter);
        return query(jfsClient, "computeTypeTree", context, query);
    }
    
    /**
     * Substitutes the configuration version URI into a fixed template and runs it through the same
     * timed query path.
     */
    public ResultSet getConfigurationGraph(IBasicJfsClient jfsClient, QueryContext context, String contextConfigVersionUri)
            throws AnalysisServicesException {
        String query = SparqlQueries.configurationGraphQuery(contextConfigVersionUri);
        return query(jfsClient, "configurationGraphQuery", context, query);
    }

}
