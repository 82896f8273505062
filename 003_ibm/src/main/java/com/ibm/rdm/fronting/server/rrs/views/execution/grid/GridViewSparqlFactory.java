/*
 * Builds SPARQL query strings for link grid views by cutting a generated link query apart, either
 * through SparqlExpr or by plain text search, and wrapping its WHERE part in new SELECT, GROUP BY,
 * ORDER BY or count shells. The two static link-view builders share addUrlFilter, which puts a
 * VALUES row of the selected IRIs right after the first opening brace, and iri, which writes each
 * IRI with forbidden characters percent-encoded. The instance methods work on query text that is
 * already built: they count rows, wrap a full query into a count per R1, and add resource-context
 * or component patterns before the final closing brace. Every result starts with the prefix block
 * from ViewNs.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.SparqlExpr;
import com.ibm.rdm.fronting.server.util.Formatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GridViewSparqlFactory {

  /**
   * Create a full link view SPARQL query
   */
  public static String createFullLinkViewQuerySparql(
      GenContext genContext, String linkSparql, String[] selectedObjects,
      String selectedLinkType, String selectedDirection)
  {
    // Lists individual links. The caller's link WHERE part, narrowed to the selected objects, is
    // followed by patterns on ?L1 for link type, direction and modification dates. LIMIT and
    // OFFSET are copied from the input query.
    StringBuilder sparql = new StringBuilder();
    
    SparqlExpr linkSparqlExpr = new SparqlExpr(linkSparql);
    
    // Add prefixes
    sparql.append(ViewNs.getPrefixBlock());

    // The input's select list is appended after the fixed variables of the new SELECT, so its
    // variables must be bound by the copied WHERE part.
    String params =  linkSparqlExpr.getSelect();
    String linkWhere =  linkSparqlExpr.getWhere();
    // fromVar is the variable that addUrlFilter restricts with VALUES; its level is set on the
    // GenContext by the executor.
    String fromVar = genContext.getLinkDrillDownVar();
        
    String linkWhereWithUrlFilter = addUrlFilter(fromVar, linkWhere, selectedObjects);
    
    // Everything from the first OPTIONAL onwards is split off. The required patterns then run in a
    // subquery that projects only ?L1, ?R2, ?L1_subjObj1 and ?R1, and the OPTIONAL tail is joined
    // to its results.
    int optional = linkWhereWithUrlFilter.indexOf("OPTIONAL");
    String linkOptional=null;
    
    if (optional!=-1){
       // nextLine is the text from the newline after the OPTIONAL up to the following newline,
       // that is, the line below the one holding OPTIONAL.
       int nlIndex1 = linkWhereWithUrlFilter.indexOf("\n",optional);
       int nlIndex2 = linkWhereWithUrlFilter.indexOf("\n",nlIndex1+1);
       if (nlIndex1!=-1 && nlIndex2!=-1){
           String nextLine = linkWhereWithUrlFilter.substring(nlIndex1,nlIndex2);
           // An OPTIONAL whose next line is an owl:sameAs pattern is left with the inner part, and
           // the split moves to the following OPTIONAL. If there is none, the WHERE part is not
           // split.
           if (nextLine.contains("<http://www.w3.org/2002/07/owl#sameAs>")){
             optional = linkWhereWithUrlFilter.indexOf("OPTIONAL",nlIndex2);
           }
       }
       if (optional!=-1){
         linkOptional=linkWhereWithUrlFilter.substring(optional);
         linkWhereWithUrlFilter = linkWhereWithUrlFilter.substring(0,optional);   
       }
      
    }
       
    sparql.append("SELECT DISTINCT ?R1 ?R2 ?R1_modifiedAt ?R2_modifiedAt ?linkType ?L1_subjObj1 ?L1 " + params + "\n");

    sparql.append("WHERE {\n");
    
    // In the split case the required part gets its own SELECT and WHERE braces ("}\n}\n"), and
    // createCountViewQuerySparql relies on this shape when it removes those two braces again.
    if (linkOptional!=null){
       sparql.append("{ SELECT ?L1 ?R2 ?L1_subjObj1 ?R1\n");
       sparql.append("WHERE {\n");
       sparql.append(linkWhereWithUrlFilter + " . \n");
       sparql.append("}\n}\n");
       sparql.append(linkOptional);
    }
    else {
       sparql.append(linkWhereWithUrlFilter + " . \n");
    }

    // A selected link type adds a constant predicate pattern next to the variable one, so
    // ?linkType can only bind to that type.
    if (selectedLinkType!=null){
      sparql.append( "  ?L1 rdf:predicate " + iri(selectedLinkType) + " .\n");
    }
    sparql.append( "  ?L1 rdf:predicate ?linkType .\n");
    
    sparql.append( "  ?linkType dcterms:title ?linkTypeTitle .\n"); 

    // "in" requires R1 as the link subject and "out" requires R2. Any other value, null included,
    // leaves the direction open, because equalsIgnoreCase on the literal accepts null.
    if("in".equalsIgnoreCase(selectedDirection)) {
      sparql.append( "  ?L1 rdf:subject ?R1 .\n");
    } else if ("out".equalsIgnoreCase(selectedDirection)) {
      sparql.append( "  ?L1 rdf:subject ?R2 .\n");
    }

    sparql.append( "  ?L1 rdf:type rm:Link .\n");
    sparql.append( "  OPTIONAL { ?R1 dcterms:modified ?R1_modifiedAt . }\n");
    sparql.append( "  OPTIONAL { ?R2 dcterms:modified ?R2_modifiedAt . }\n");
    sparql.append("}\n");
    sparql.append(
      "ORDER BY desc(?R1_modifiedAt) desc(?R2_modifiedAt) ?L1_subjObj1 ?linkTypeTitle ?R1 ?R2\n");

    Long limit = linkSparqlExpr.getLimit();
    if (limit != null) {
      sparql.append("LIMIT " + limit + "\n");
    }

    Long offset = linkSparqlExpr.getOffset();
    if (offset != null) {
      sparql.append("OFFSET " + offset + "\n");
    }
    String sparqlStr = sparql.toString();

    return sparqlStr;
  } 
  
  /**
   * Create a summary link view SPARQL query
   */
  public static String createSummaryLinkViewQuerySparql(
      GenContext genContext, String linkSparql, String[] selectedObjects,
      String selectedLinkType, String selectedDirection)
  {
    // Grouped version of the link view. It counts the links for each fromVar resource, link type
    // and L1_subjObj1. It does not split at OPTIONAL and carries no LIMIT or OFFSET.
    String fromVar = genContext.getLinkDrillDownVar();
    
    StringBuilder sparql = new StringBuilder();
    
    SparqlExpr linkSparqlExpr = new SparqlExpr(linkSparql);
    
    String linkWhere =  linkSparqlExpr.getWhere();
    
    String linkWhereWithUrlFilter = addUrlFilter(fromVar, linkWhere, selectedObjects);
    
    // Add prefixes
    sparql.append(ViewNs.getPrefixBlock());

    // Column names are built from fromVar; for example, "R1" gives "?R1 ?R1_modifiedAt".
    sparql.append("SELECT ?" + fromVar + " ?" + fromVar + "_modifiedAt ?linkType ?L1_subjObj1 (count(*) as ?count)\n");
    sparql.append("WHERE {\n");
    sparql.append(linkWhereWithUrlFilter + " .\n");

    if (selectedLinkType!=null){
      sparql.append( "  ?L1 rdf:predicate " + iri(selectedLinkType) + " .\n");
    }
    sparql.append( "  ?L1 rdf:predicate ?linkType .\n");
    sparql.append( "  ?linkType dcterms:title ?linkTypeTitle .\n");
    if("in".equalsIgnoreCase(selectedDirection)) {
      sparql.append( "  ?L1 rdf:subject ?R1 .\n");
    } else if ("out".equalsIgnoreCase(selectedDirection)) {
      sparql.append( "  ?L1 rdf:subject ?R2 .\n");
    }
    sparql.append( "  ?L1 rdf:type rm:Link .\n"); 
    sparql.append( "  OPTIONAL { ?" + fromVar + " dcterms:modified ?" + fromVar + "_modifiedAt .}\n");
    
    sparql.append("}\n");
    sparql.append("GROUP BY ?" + fromVar + " ?" + fromVar + "_modifiedAt ?L1_subjObj1 ?linkTypeTitle ?linkType\n");
    sparql.append("ORDER BY desc(?" + fromVar + "_modifiedAt) ?" + fromVar + " ?L1_subjObj1 ?linkTypeTitle ?linkType\n");

    String sparqlStr=null;
    sparqlStr = sparql.toString();

    return sparqlStr;
  }
  
  /**
   * Create a summary artifact link view SPARQL query
   */
  public String createSummaryArtifactViewQuerySparql(String fullSparql, Integer minCount) {
    // The whole query is nested as a subquery. SPARQL allows PREFIX declarations only at the top
    // of a query, so they are stripped from the inner one and written once at the top.
    fullSparql = removePrefixBlock(fullSparql);
    String fromVar = "R1";
    StringBuilder sparql = new StringBuilder();
    
    // Add prefixes
    sparql.append(ViewNs.getPrefixBlock());

    sparql.append("SELECT ?" + fromVar + " (count(*) as ?count)\n");
    sparql.append("WHERE {\n");
    sparql.append( "{" + fullSparql + "}");
    sparql.append("}\n");
    sparql.append("GROUP BY ?" + fromVar + "\n");
    
    if (minCount != null) {
      // HAVING keeps only resources with at least minCount rows; for example, minCount 2 drops
      // every R1 that appears once.
      sparql.append("HAVING (?count >= " + minCount + ")\n");
    }
    
    // The result is ordered by the IRI of ?R1, not by the count.
    sparql.append("ORDER BY desc(?" + fromVar + ")");

    String sparqlStr=null;
    sparqlStr = sparql.toString();

    return sparqlStr;
  }
  
  /**
   * Drops only the lines that begin with "PREFIX" in the first column, and ends every kept line
   * with a newline.
   */
  private String removePrefixBlock(String sparql) {
    StringBuilder sb = new StringBuilder();
    
    for (String line : sparql.split("\n")) {
      // Lines are joined with a newline, so the rest of the query keeps its line layout.
      if (!line.startsWith("PREFIX")) sb.append(line).append("\n");
    }

    return sb.toString();
  }
  
  /**
   * Adds a "VALUES" filter to the WHERE clause to match the links based on
   * the value of URL parameters:
   * 
   *  VALUES ?var { <urn1> <urn2> }
   */
  private static String addUrlFilter(String var, String linkWhere,
    String[] selectedObjects)
  {
    // An empty selection returns the WHERE part unchanged, so there is no VALUES restriction; the
    // array itself must not be null.
    if (selectedObjects.length == 0) return linkWhere;
    
    Pattern pattern = Pattern.compile("\\{", Pattern.MULTILINE);
    Matcher matcher = pattern.matcher(linkWhere);
    // StringBuffer is used because it is the buffer type that Matcher.appendReplacement takes.
    StringBuffer sb = new StringBuffer();
    
    if (matcher.find()) {
      // Copies the text before the first brace, then the brace and a newline; "{\n" holds no $ or
      // backslash, so it is taken literally. Example: "{ ?R1 p ?x }" with var R1 and one IRI urn:a
      // becomes "{\n  VALUES ?R1 { <urn:a> }\n ?R1 p ?x }".
      matcher.appendReplacement(sb, "{\n");
      sb.append("  VALUES ?");
      sb.append(var);
      sb.append(" {");
      for (String url : selectedObjects) {
        sb.append(" " + iri(url));        
      }  
      sb.append(" }\n");
      matcher.appendTail(sb);
      return sb.toString();
    } else {
      throw new RuntimeException("Could not find insertion point for URL filter:\n" + linkWhere);
    }
  }

  /**
   * Writes a URI as a SPARQL IRI reference, percent-encoding the characters
   * that the IRIREF production does not allow.
   */
  private static String iri(String uri) {
    // Space, control characters and the listed characters become %XX. For example, "a b" is
    // written as "<a%20b>". A '%' that is already there is kept as it is.
    StringBuilder sb = new StringBuilder(uri.length() + 2);
    sb.append('<');
    for (int i = 0; i < uri.length(); i++) {
      char c = uri.charAt(i);
      if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
        sb.append('%').append(String.format("%02X", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.append('>').toString();
  }

  /**
   * Counts the rows of rowSparql by wrapping its WHERE body. In drill-down mode the count runs
   * over distinct rows of an inner SELECT, which projects fewer variables in summary mode.
   * Otherwise it counts distinct ?R1.
   */
  public String createCountViewQuerySparql(GenContext genContext, String resourceContext, String rowSparql, boolean drillDown, boolean summary) {
    String selectOpen;
    String selectClose;
    
    if (drillDown) {
      if (summary) {

        selectOpen = "SELECT (count(distinct *) as ?count)\n" +
                      "WHERE {\n" +
                      "  SELECT ?R1 ?linkType ?L1_subjObj1\n" +
                      "  WHERE {\n";
                      
      }
      
      else selectOpen =  "SELECT (count(distinct *) as ?count)\n" +
      "WHERE {\n" +
      "  SELECT ?R1 ?R1_resourceContext ?R2 ?linkType ?L1_subjObj1 ?L1 ?R1\n" +
      "  WHERE {\n";      
      
      // Drill-down closes both the inner and the outer WHERE; the plain case closes only one.
      selectClose =  "  }\n}";
    } else {
      selectOpen =  "SELECT (count(distinct ?R1) as ?count)\n" +
      "WHERE {\n";
      selectClose =  "}\n";
    }

    StringBuilder sparql = new StringBuilder();

    // Add prefixes
    sparql.append(ViewNs.getPrefixBlock());
    
    sparql.append(selectOpen);

    String where = extractWhereFromQuery(rowSparql);

    int optional = where.indexOf("OPTIONAL");
    
    // A body with OPTIONAL that itself holds "\nWHERE {" is the subquery shape from
    // createFullLinkViewQuerySparql. The inner WHERE body is taken, and the two braces that closed
    // that subquery before the OPTIONAL tail are removed, which flattens the query into one group.
    if (optional!=-1){
       int brace = where.indexOf("\nWHERE {");
       if (brace!=-1){
         where = extractWhereFromQuery(where);
         optional = where.indexOf("OPTIONAL");
         where = removeClosingBraces(where, optional,2);      
       }
          
    }

    
    sparql.append(where + "\n");

    sparql.append(selectClose);

    return sparql.toString();
  }
  
  
  /**
   * Splits at end, removes the last numBracesToRemove '}' characters and everything after each of
   * them from the head, then adds the tail back. Example: head "A .\n}\n}\n" and tail "OPTIONAL
   * {B}" give "A .\nOPTIONAL {B}".
   */
  private String removeClosingBraces(String where, int end, int numBracesToRemove){
      String endSegment = "";
      if (end<where.length()-1){
          endSegment = where.substring(end);
          where = where.substring(0, end);
      }
      
      for (int i=0;i<numBracesToRemove;i++){
          int closingIndex = where.lastIndexOf('}');
          where=where.substring(0,closingIndex);
      }
      return where + endSegment;
      
  }

  /**
   * Keeps only the body of the first WHERE that starts a line. The offset 7 skips "\nWHERE " so
   * that the text starts at "{". Lines starting with ORDER BY, GROUP BY, LIMIT or OFFSET are
   * removed whole, and one outer brace pair is stripped. Example: "...\nWHERE {\n ?R1 a ?t
   * .\n}\nORDER BY ?R1" gives "?R1 a ?t .".
   */
  private String extractWhereFromQuery(String sparql) {
    // Strip out order by, group by, limit and offset
    int whereIdx = sparql.indexOf("\nWHERE {");
    if (whereIdx < 0) {
      throw new RuntimeException("Could not find WHERE in SPARQL query:" + sparql);
    }
    String where = sparql.substring(whereIdx + 7).trim();
    where = Pattern
      .compile("^\\s*(ORDER\\s+BY|GROUP\\s+BY|LIMIT|OFFSET).*$",
        Pattern.MULTILINE).matcher(where).replaceAll("");
    where = where.trim();    
    if (where.startsWith("{")) {
      where = where.substring(1);
      if (where.endsWith("}")) {
        where = where.substring(0, where.length()-1);
      }
      where = where.trim();
    }
    return where;
  }

  /*
   * Adds the resource context of R1 to the select and the WHERE clause.
   */
  public String createArtifactViewQuerySparqlWithProject(boolean optional, String basicRowQuerySparql) {
    // | SELECT DISTINCT ?R1 where {
    String rowSparql = basicRowQuerySparql;
    // String.replace changes every occurrence of the select text, subqueries included. The
    // inserted text ends with "\n}\n", which puts back the brace that it replaces.
    rowSparql = rowSparql.replace("SELECT DISTINCT ?R1", "SELECT DISTINCT ?R1 ?R1_resourceContext");
        
    String optOpen  = optional ?     "OPTIONAL { " : "";
    String optClose = optional ? " }"              : "";
    rowSparql = Formatter.replaceLast(rowSparql, "}\n", "  " + optOpen + "?R1 jfs:resourceContext ?R1_resourceContext ." + optClose + "\n}\n");
    
    return rowSparql;
  }

  public String createArtifactViewQuerySparqlWithComponent(String basicRowQuerySparql) {
    // | SELECT DISTINCT ?R1 where {
    String rowSparql = basicRowQuerySparql;
    // This takes effect only on a query that already selects ?R1_resourceContext, as produced by
    // createArtifactViewQuerySparqlWithProject; otherwise the select stays as it was. The
    // component pattern is always optional.
    rowSparql = rowSparql.replace("SELECT DISTINCT ?R1 ?R1_resourceContext", "SELECT DISTINCT ?R1 ?R1_resourceContext ?R1_component");
    XmlNamespaces oslcConfigNS = XmlNamespaces.OSLC_Config;
    rowSparql = Formatter.replaceLast(rowSparql, "}\n", "  OPTIONAL { ?R1 " + oslcConfigNS.getPrefix() +":component ?R1_component . }\n}\n");
    
    return rowSparql;
  }
}
