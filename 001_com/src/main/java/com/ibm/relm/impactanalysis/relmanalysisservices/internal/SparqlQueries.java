/*
 * Builds SPARQL query text for RELMServicesHelper, either by splicing values into templates held
 * in Queries or by assembling queries with SparqlBuilder. Template methods first expand a per-URI
 * sub-query for each value and join the copies with UNION through constructUnionSubQuery. They
 * then substitute that block and, for link queries, the filter lines from getFilters into the
 * outer template. Builder methods declare prefixes, select distinct variables, add triple patterns
 * and optional label triples, and return the built string.
 */
package com.ibm.relm.impactanalysis.relmanalysisservices.internal;

import com.ibm.relm.impactanalysis.common.ICommonFilters;
import com.ibm.relm.impactanalysis.common.utils.SparqlBuilder;

import java.util.Set;

/**
 * A number of hard-coded SPARQL queries used to obtain
 * certain pieces of information from the RELM repository.
 */
class SparqlQueries
{
    /**
     * All members are static, so the class is never instantiated.
     */
    private SparqlQueries() {}
    
    /**
     * This version is used for vclinks (out-out relationship)
     */
    public static String outboundVersionUriLinkQueryNoTypes(Set<String> subjects, ICommonFilters filters)
    {
        // The version and concept variants below differ from outboundLinkQueryNoTypes only in the
        // per-subject sub-query; all three share the same outer template.
        String subQuery = constructUnionSubQuery(subjects, Queries.outboundVersionUriLinkSubQuery, "$sourceUri");
        return Queries.outboundLinkQueryNoTypes.replace("$outboundLinkSubQuery", subQuery).replace("$additionalFilters", getFilters(filters));
    }
    
    /**
     * This version is used for vclinks (out-out relationship)
     */
    public static String outboundConceptUriLinkQueryNoTypes(Set<String> subjects,  ICommonFilters filters)
    {
        String subQuery = constructUnionSubQuery(subjects, Queries.outboundConceptUriLinkSubQuery, "$sourceUri");
        return Queries.outboundLinkQueryNoTypes.replace("$outboundLinkSubQuery", subQuery)
                .replace("$additionalFilters", getFilters(filters));
    }
    
    /**
     * This version is used for normal links (output is out-out)
     */
    public static String outboundLinkQueryNoTypes(Set<String> subjects,  ICommonFilters filters)
    {
        String subQuery = constructUnionSubQuery(subjects, Queries.outboundLinkSubQuery, "$sourceUri");
        return Queries.outboundLinkQueryNoTypes.replace("$outboundLinkSubQuery", subQuery)
                .replace("$additionalFilters", getFilters(filters));
    }
    
    public static String simpleUselessQuery(String subject,  ICommonFilters filters)
    {
        return Queries.simpleUselessQuery.replace("$subject", subject);
    }

    public static String simpleUselessUnionQuery(Set<String> subjects,  ICommonFilters filters)
    {
        String subQuery = constructUnionSubQuery(subjects, Queries.simpleUselessUnionSubQuery, "$subjectUri");
        return Queries.simpleUselessUnionQuery.replace("$subQuery", subQuery);
    }
    
    public static String typesQuery(Set<String> subjects)
    {
        // Each subject gets its own copy of the types sub-query, joined by UNION.
        String subQuery = constructUnionSubQuery(subjects, Queries.typesSubQuery, "$sourceUri");
        return Queries.typesQuery.replace("$typesSubQuery", subQuery);
    }
    
    /**
     * For values {a, b} the result is "\t{\n" + sub(a) + "\t} UNION {\n" + sub(b) + "\t}\n". An
     * empty set gives an empty string. String.replace is literal, so every occurrence of the tag,
     * '$' included, is replaced with the value as given.
     */
    private static String constructUnionSubQuery(Set<String> values, String subQuery, String replaceTag)
    {
        StringBuffer sb = new StringBuffer();
        if (values.size() > 0)
        {
            boolean first = true;
            for (String value : values)
            {
                // The first value opens the group; each later value closes the previous group and
                // opens the next with UNION.
                if (first)
                {
                    first = false;
                    sb.append("\t{\n");
                }
                else
                {
                    sb.append("\t} UNION {\n");
                }
                sb.append(subQuery.replace(replaceTag, value));
            }
            sb.append("\t}\n");
        }
        return sb.toString();
    }
    
    /**
     * NOTE: This query is only used by the incoming case. The backward reference not linked in the LQE
     * end is done at the referred elements end since all the links in RELM will be outgoing word the
     * artifact.
     */
    public static String inboundLinksNoTypesQuery(Set<String> objects, ICommonFilters filters)
    {
        // Per-object sub-queries use the "$objectUri" tag, unlike the outbound queries, which bind
        // "$sourceUri".
        String subQuery = constructUnionSubQuery(objects, Queries.inboundLinkSubQuery, "$objectUri");
        return Queries.inboundLinkNoTypesQuery.replace("$inboundLinkSubQuery", subQuery).replace("$additionalFilters", getFilters(filters));
    }
    
    /**
     * Null filters give an empty string. Otherwise each non-empty filter string goes on its own
     * tab-indented line, element filter first, so the getters must not return null.
     */
    private static String getFilters(ICommonFilters filters) 
    {
        StringBuffer sb = new StringBuffer();
        if (filters != null && filters.getElementsFilter().length() > 0)
            sb.append("\t" + filters.getElementsFilter() + "\n");
        if (filters != null && filters.getAllIntraLinksFilters().length() > 0)
            sb.append("\t" + filters.getAllIntraLinksFilters() + "\n");
        return sb.toString();
    }
    
    public static String elementDetailsQueryNoTypes(Set<String> subjects)
    {
        String subQuery = constructUnionSubQuery(subjects, Queries.elementDetailsSubQuery, "$sourceUri");
        return Queries.elementDetailsNoTypesQuery.replace("$elementDetailsSubQuery", subQuery);
    }
    
    /**
     * @return A query that returns all tools(Project Areas) in the system.
     */
    public static String getAllToolsQuery()
    {
        // The variable named "type" actually holds the project-area URI, while "label" holds its
        // optional title.
        String projectAreaUri = SparqlBuilder.varRef("type");
        String projectAreaLabel = SparqlBuilder.varRef("label");
        String s = SparqlBuilder.varRef("s");
        String query = new SparqlBuilder()
            .dctermsPrefix()
            .jazz_processPrefix()
            
            .selectDistinct(new String[]{projectAreaUri, projectAreaLabel})
            
            .triple(s, "jazz_process:projectArea", projectAreaUri)
            .optTriple(projectAreaUri, "dcterms:title", projectAreaLabel)
            .build();
        return query;
    }
    
    /**
     * @return A query that returns all the types found within the given domain (Project Area) uri.
     */
    public static String typesFoundInDomainQuery(String domainUri)
    {
        String typeUri = SparqlBuilder.varRef("type");
        String typeLabel = SparqlBuilder.varRef("label");
        String s = SparqlBuilder.varRef("s");

        String query = new SparqlBuilder()
            .rdfsPrefix()
            .jazz_processPrefix()
            
            .selectDistinct(new String[]{typeUri, typeLabel})
            
            .typeTriple(s, typeUri)
            .rawString(domainUri.equalsIgnoreCase("http://ibm.com/relm/static/domain") ? "" : s + " jazz_process:projectArea " + SparqlBuilder.iri(domainUri) + ".")
            .isUriFilter(s)
            
            .optTriple(typeUri, "rdfs:label", typeLabel)
            .build();
        return query;
    }
    
    /**
     * @return A query that returns all the predicate found within the given domain (Project Area) uri.
     */
    public static String predicatesFoundInDomainQuery(String domainUri)
    {
        String predicateUri = SparqlBuilder.varRef("type");
        String predicateLabel = SparqlBuilder.varRef("label");
        String s = SparqlBuilder.varRef("s");
        String o = SparqlBuilder.varRef("o");
        String bn = SparqlBuilder.varRef("bn");

        String query = new SparqlBuilder()
            .rdfPrefix()
            .rdfsPrefix()
            .jazz_processPrefix()
            
            .selectDistinct(new String[]{predicateUri, predicateLabel})
            
            .block()
                .triple(s, predicateUri, o)
                .rawString(domainUri.equalsIgnoreCase("http://ibm.com/relm/static/domain") ? "" : s + " jazz_process:projectArea " + SparqlBuilder.iri(domainUri) + ".")
                .isUriFilter(s)
                .isUriFilter(o)
            .union()
                .triple(s, predicateUri, bn)
                .rawString(domainUri.equalsIgnoreCase("http://ibm.com/relm/static/domain") ? "" : s + " jazz_process:projectArea " + SparqlBuilder.iri(domainUri) + ".")
                .typeTriple(bn, "rdf:Seq")
                .isUriFilter(s)
                .isBlankFilter(bn)
            .endBlock()
            
            .optTriple(predicateUri, "rdfs:label", predicateLabel)

            .build();
        return query;
    }
    
    /**
     * Query to get all the type details (type name, type uri ) for list of elements. To be used for the tree computation.
     */
    public static String getComputeTypeTreeQuery(Set<String> artifactSet, ICommonFilters filter)
    {
        SparqlBuilder builder = new SparqlBuilder();
        String artifactUri = SparqlBuilder.varRef("artifactUri");
        String typeUri = SparqlBuilder.varRef("typeUri");
        String typeLabel = SparqlBuilder.varRef("typeLabel");
        builder.rdfsPrefix()
            .selectDistinct(new String[]{artifactUri, typeUri, typeLabel})
            .rawString(valuesBlock(artifactUri, artifactSet))
            .typeTriple(artifactUri, typeUri)
            .optTriple(typeUri, "rdfs:label", typeLabel);
        
        return builder.build();
    }
    
    // Builds a SPARQL VALUES block binding the variable to the given URIs
    private static String valuesBlock(String varRef, Set<String> uriValues)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("VALUES ").append(varRef).append('{').append(' ');
        for (String uriValue : uriValues)
        {
            sb.append(SparqlBuilder.iri(uriValue)).append(' ');
        }
        sb.append('}');
        return sb.toString();
    }
    
    public static String configurationGraphQuery(String contextConfigVersionUri)
    {
        // The URI is substituted verbatim for every occurrence of the tag, with no other changes
        // to the template.
        return Queries.configurationGraphQuery.replace("$contextConfigVersionUri", contextConfigVersionUri);
    }
}
