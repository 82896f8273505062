/*
 * Collects the pieces of a parsed OSLC query through the IOslcQueryManager callbacks and turns
 * them into RQL query text over the resource variable R1, then into an RqlQuery. Each callback
 * renders its term with an RqlOslcTerm, RqlOslcProperty or RqlOslcSortTerm. That helper calls back
 * into expandNS for prefix expansion, and the callback stores the resulting string in one of the
 * lists. getRqlSimpleTextQuery assembles the select, where, search and order-by sections from
 * those lists, maps property URIs through OslcToRrsProperties, and caches the text. Prefix
 * definitions must be registered before any term that uses them, and every callback must come
 * before the first query is built.
 */
package com.ibm.rdm.oslc.query.rql;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.oslc.query.parser.managers.IOslcQueryManager;
import com.ibm.oslc.query.parser.managers.OslcQueryException;
import com.ibm.oslc.query.parser.symbols.IOslcProperty;
import com.ibm.oslc.query.parser.symbols.IOslcSortTerm;
import com.ibm.oslc.query.parser.symbols.IOslcTerm;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.parser.RqlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OslcQueryToRqlQueryManager implements IOslcQueryManager
{
  /**
   * Group 2 captures the list after "in" or "=" without any surrounding brackets, because the
   * reluctant (.*?) leaves the closing bracket to the optional \]?.
   */
  private static final Pattern IN_COLLECTION_PATTERN = Pattern.compile("^<http://jazz.net/xmlns/alm/rm/Collection/v1.0/parent>\\s*(in|=)\\s*\\[?(.*?)\\]?$");
  /**
   * Group 2 takes everything after "in" or "=". Because (.*) is greedy, a closing ']' stays in it;
   * mapRdfType only tests the group with contains, so that bracket does not change the result.
   */
  private static final Pattern RDF_TYPE_PATTERN = Pattern.compile("^<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>\\s*(in|=)\\s*\\[?(.*)\\]?$");
  private static final String RDF_ABOUT = "http://www.w3.org/1999/02/22-rdf-syntax-ns#about";
  private static final String ARTIFACT_FORMAT = "http://www.ibm.com/xmlns/rdm/types/ArtifactFormat";
  private static final String OSLC_REQUIREMENT_COLLECTION_TYPE = "http://open-services.net/ns/rm#RequirementCollection";
  private static final String OSLC_REQUIREMENT_TYPE = "http://open-services.net/ns/rm#Requirement";

  private boolean verbose = false;
  private StringBuffer searchTermsQueryParameter = null;
  /**
   * Cache of the built query text. Terms added after it is set are not reflected, so every
   * callback must precede the first getRqlSimpleTextQuery or getRqlQuery call.
   */
  private String rqlSimpleTextQuery;
  /**
   * The first appendWhere sets this, so a later call would emit "and" instead of a second "where".
   */
  private boolean whereAppended = false;
  private boolean isParsingSelect = false;
  private boolean isParsingProperties = false;
  /**
   * When true, the base URL is not written as an "R1 in" clause, though a non-null baseUrl still
   * makes the where section be built.
   */
  private boolean hasViewsQueryBase = false;
  private String baseUrl;
  
  private List<String> selectParams = new ArrayList<String>();
  private List<String> propertyParams = new ArrayList<String>();
  /**
   * Rendered where terms without the leading "R1."; getWhereRql adds it, or replaces the whole
   * term with a collection or type clause.
   */
  private List<String> whereParams = new ArrayList<String>();
  private List<String> searchTerms = new ArrayList<String>();
  private List<String> orderByParams = new ArrayList<String>();
  private Map<String, String> prefixDefinitions = new HashMap<String, String>();
  
  public OslcQueryToRqlQueryManager()
  {
    // Not verbose, no base URL and a views query base, so no "R1 in <...>" clause is produced.
    this(false, null, true);
  }

  public String getRqlSimpleTextQuery()
  {
    if (rqlSimpleTextQuery == null)
    {
      rqlSimpleTextQuery = buildRqlSimpleTextQuery();
    }
    return rqlSimpleTextQuery;
  }

  private String buildRqlSimpleTextQuery()
  {
    // Sections follow in a fixed order: the select list, "where ", the search match, the where
    // clauses, then order by only when sort terms exist. Each section helper ends its own output
    // with a newline.
    StringBuilder sb = new StringBuilder();
    sb.append("select ");
    sb.append(getSelectRql());
    appendWhere(sb);
    
    if (searchTerms.size() > 0)
    {
      sb.append(getSearchTermRql());
    }
    if (whereParams.size() > 0 || baseUrl != null)
    {
      sb.append(getWhereRql());
    }
    
    if (orderByParams.size() > 0)
    {
      sb.append("order by ");
      sb.append(getOrderByRql());
    }
    
    return sb.toString();
  }
  
  private void appendWhere(StringBuilder sb)
  {
    if (!whereAppended)
    {
      sb.append("where ");
      whereAppended = true;
    }
    else
    {
      sb.append("  and ");
    }
  }

  private String getSelectRql()
  {
    // Always selects R1 and its artifact format first; about and format properties in the lists
    // are skipped so neither is selected twice. Example: selectParams ["<x>"] gives "R1,
    // R1.<...ArtifactFormat>, R1.<x>" plus a newline.
    StringBuffer sb = new StringBuffer();
    sb.append("R1, R1.<").append(ARTIFACT_FORMAT).append(">");
    for (int i = 0; i < selectParams.size(); i++)
    {
      String param = selectParams.get(i);
      // Maps OSLC property URIs to their internal equivalents before the comparison below.
      param = OslcToRrsProperties.getInternalPropertyParameter(param);
      if (param.equals("<"+RDF_ABOUT+">") || param.equals("<"+ARTIFACT_FORMAT+">"))
      {
        continue;
      }
      sb.append(", ");
      sb.append("R1");
      sb.append(".");
      sb.append(param);
    }
    for (int i = 0; i < propertyParams.size(); i++)
    {
      String param = propertyParams.get(i);
      param = OslcToRrsProperties.getInternalPropertyParameter(param);
      if (param.equals("<"+RDF_ABOUT+">") || param.equals("<"+ARTIFACT_FORMAT+">"))
      {
        continue;
      }
      sb.append(", ");
      sb.append("R1");
      sb.append(".");
      sb.append(param);
    }
    sb.append("\n");
    return sb.toString();
  }
  
  private String getSearchTermRql()
  {
    // Joins the terms with OR as content: clauses inside one quoted string. Example: terms [a,
    // b"c] give R1 matches("(content:a) OR (content:b\"c)", "t").
    StringBuffer sb = new StringBuffer();
    sb.append("R1 matches(\"");
    for (int i = 0; i < searchTerms.size(); i++)
    {
      sb.append("(content:");
      String param = searchTerms.get(i);
      // Backslashes are doubled before quotes are escaped; the other order would double the
      // backslash just added for each quote.
      param = param.replace("\\", "\\\\").replace("\"", "\\\"");
      sb.append(param);
      sb.append(")");
      if (i != searchTerms.size()-1)
      {
        sb.append(" OR ");
      }
    }
    sb.append("\", \"t\")\n");
    return sb.toString();
  }

  private String getWhereRql()
  {
    // The base URL clause comes first, then each where term as a collection membership, a
    // type-format clause or a plain "R1." path, joined by " and " through appendClause.
    StringBuffer sb = new StringBuffer();
    if (!hasViewsQueryBase && baseUrl != null)
    {
      sb.append("R1 in <"+baseUrl+">");
    }
    for (int i = 0; i < whereParams.size(); i++)
    {
      String param = whereParams.get(i);
      param = OslcToRrsProperties.getInternalPropertyParameter(param);
      String mapped = mapInCollection(param);
      if (mapped != null)
      {
        appendClause(sb, mapped);
      }
      else
      {
        mapped = mapRdfType(param);
        if (mapped != null)
        {
          appendClause(sb, mapped);
        }
        else
        {
          appendClause(sb, "R1." + param);
        }
      }
    }
    // No newline is added when every clause was empty, for example a lone type term naming both
    // requirement types.
    if (sb.length() > 0)
    {
      sb.append("\n");
    }
    return sb.toString();
  }

  private static void appendClause(StringBuffer sb, String clause)
  {
    // An empty clause is dropped instead of leaving a dangling "and".
    if (clause.length() == 0)
    {
      return;
    }
    if (sb.length() > 0)
    {
      sb.append(" and ");
    }
    sb.append(clause);
  }
  
  private String mapInCollection(String param)
  {
    // Stays null when the term is not a parent-collection test, so getWhereRql tries the type
    // mapping next.
    String mapped = null;
    Matcher inCollectionMatcher = IN_COLLECTION_PATTERN.matcher(param);
    if (inCollectionMatcher.matches())
    {
      String collections = inCollectionMatcher.group(2);
      // For input "<...parent> in [<a>,<b>]" this yields "member(R1, <a>,<b>)", without the
      // brackets.
      mapped = "member(R1, "+collections+")";
    }
    
    return mapped;
  }
  
  private String mapRdfType(String param)
  {
    Matcher rdfTypeMatcher = RDF_TYPE_PATTERN.matcher(param);
    // Stays null when the term is not an rdf:type test, so getWhereRql falls back to a plain path.
    String mapped = null;
    if (rdfTypeMatcher.matches())
    {
      String type = rdfTypeMatcher.group(2);
      
      boolean requirementCollection = type.contains("<"+OSLC_REQUIREMENT_COLLECTION_TYPE+">");
      // The closing '>' in the searched text keeps the Requirement test from matching inside the
      // RequirementCollection URI.
      boolean requirement = type.contains("<"+OSLC_REQUIREMENT_TYPE+">");
      if (requirement && requirementCollection)
      {
        // Both types requested: no format restriction
        mapped = "";
      }
      else if (requirementCollection)
      {
        mapped = "R1 format \"Collection\"";
      }
      else if (requirement)
      {
        // A type test naming only the Requirement URI gets this negated format clause.
        mapped = "not R1 format \"Collection\"";
      }
      else
      {
        // A type list naming neither URI yields this fixed format clause instead of no
        // restriction.
        mapped = "R1 format \"mimetype/doesnotexistxxx\"";
      }
    }   
    return mapped;
  }
  
  private String getOrderByRql()
  {
    // Each entry arrives signed by RqlOslcSortTerm: "-" gives desc, while "+" or no sign gives
    // asc. Example: ["-<p>", "+<q>"] gives "R1.<p> desc, R1.<q> asc".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < orderByParams.size(); i++)
    {
      sb.append("R1.");
      String param = orderByParams.get(i);
      param = OslcToRrsProperties.getInternalPropertyParameter(param);
      String order = "asc";
      if (param.startsWith("-"))
      {
        order = "desc";
        param = param.substring(1);
      }
      else if (param.startsWith("+"))
      {
        param = param.substring(1);
      }
      
      sb.append(param);
      sb.append(" ").append(order);
      if (i != orderByParams.size()-1)
      {
        sb.append(", ");
      }
    }
    sb.append("\n");
    return sb.toString();
  }
  
  public RqlQuery getRqlQuery()
  {
    Model model = ModelFactory.createDefaultModel();
    return getRqlQuery(model);
  }

  public RqlQuery getRqlQuery(Model model)
  {
    // Parses the cached text. Any parse failure becomes a RuntimeException whose message carries
    // the query text with numbered lines.
    String rqlSimpleText = getRqlSimpleTextQuery();
    InputStream is = new ByteArrayInputStream(rqlSimpleText.getBytes());
    RqlParser parser = new RqlParser(is);
    try
    {
      RqlQuery rqlQuery = parser.parse(model);
      
      return rqlQuery;
    }
    catch (Exception e)
    {
      throw new RuntimeException("Error when parsing:\n" + addLineNumbers(rqlSimpleText) + "\n", e);
    }
  }
  
  private static String addLineNumbers(String sparql)
  {
    // Example: "a\nb\n" gives "1: a\n2: b\n". split drops trailing empty strings, so a final
    // newline adds no empty numbered line.
    String[] lines = sparql.split("\n");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < lines.length; i++)
    {
      sb.append((i+1)+": "+lines[i]+"\n");
    }
    return sb.toString();
  }

  public OslcQueryToRqlQueryManager(boolean verbose, String baseUrl, boolean hasViewsQueryBase)
  {
    this.hasViewsQueryBase = hasViewsQueryBase;
    this.baseUrl = baseUrl;
    this.verbose = verbose;
    this.searchTermsQueryParameter = new StringBuffer();
  }

  public String getSearchTermsQueryParameter()
  {
    return searchTermsQueryParameter.toString();
  }

  public void whereTerm(String identifier, String operator, String value) throws OslcQueryException
  {
    // RqlOslcTerm expands prefixes in the identifier as soon as it is set, so an undefined prefix
    // throws here.
    IOslcTerm oslcTerm = new RqlOslcTerm(this);
    oslcTerm.setIdentifierWildcard(identifier);
    oslcTerm.setComparisonOperator(operator);
    oslcTerm.setValue(value);
    String whereTerm = oslcTerm.toString();
    if (verbose)
    {
      System.out.println("Where Term: " + whereTerm);
    }
    whereParams.add(whereTerm);
  }

  public void whereTerm(String identifier, String[] values) throws OslcQueryException
  {
    IOslcTerm oslcTerm = new RqlOslcTerm(this);
    oslcTerm.setIdentifierWildcard(identifier);
    // In-values are rendered as " in " followed by a comma-separated list without brackets.
    oslcTerm.setInValues(values);
    String whereTerm = oslcTerm.toString();
    if (verbose)
    {
      System.out.println("Where Term: " + whereTerm);
    }
    whereParams.add(whereTerm);
  }

  public void whereScopedTerm(String identifier, List<IOslcTerm> terms) throws OslcQueryException
  {
    IOslcTerm oslcTerm = new RqlOslcTerm(this);
    oslcTerm.setIdentifierWildcard(identifier);
    // A scoped term renders as one string whose leaves are joined by " and R1.", so it takes a
    // single where entry.
    oslcTerm.setCompoundTerms(terms);
    String whereTerm = oslcTerm.toString();
    if (verbose)
    {
      System.out.println("Where Scoped Term: " + whereTerm);
    }
    whereParams.add(whereTerm);
  }

  public void selectProperty(String identifier) throws OslcQueryException
  {
    // The list that receives the property depends on the parsing flags set beforehand. With both
    // flags set it goes into both lists; with neither it is dropped.
    IOslcProperty oslcProperty = new RqlOslcProperty(this);
    oslcProperty.setIdentifierWildcard(identifier);
    String property = oslcProperty.toString();
    if (verbose)
    {
      System.out.println((isParsingSelect ? "Select ":"")+"Property: " + property);
    }
    if (isParsingSelect())
    {
      selectParams.add(property);
    }
    if (isParsingProperties())
    {
      propertyParams.add(property);
    }
  }

  public void selectNestedProperty(String identifier, List<IOslcProperty> properties) throws OslcQueryException
  {
    IOslcProperty oslcProperty = new RqlOslcProperty(this);
    oslcProperty.setIdentifierWildcard(identifier);
    oslcProperty.setNestedProperties(properties);
    String selectNestedProperty = oslcProperty.toString();
    if (verbose)
    {
      System.out.println("Select Nested Property: " + selectNestedProperty);
    }
    // Nested selections are always treated as select, whatever the parsing flags. Each leaf path
    // is selected on its own.
    for (String leaf : selectNestedProperty.split(","))
    {
      selectParams.add(leaf);
    }
  }

  public void searchTerm(String searchTerm) throws OslcQueryException
  {
    // One pair of surrounding double quotes is removed; inner quotes stay and are escaped later by
    // getSearchTermRql.
    if (searchTerm.startsWith("\"") && searchTerm.endsWith("\""))
    {
      searchTerm = searchTerm.substring(1, searchTerm.length()-1);
    }
    if (verbose)
    {
      System.out.println("Search Term: " + searchTerm);
    }
    searchTerms.add(searchTerm);
  }

  public void orderBySortTerm(String sortOrder, String identifier) throws OslcQueryException
  {
    IOslcSortTerm oslcSortTerm = new RqlOslcSortTerm(this);
    oslcSortTerm.setSortOrder(sortOrder);
    oslcSortTerm.setIdentifier(identifier);
    // The rendered term is a single signed path, for example "-<uri>" for a descending sort.
    String orderBySortTerm = oslcSortTerm.toString();
    if (verbose)
    {
      System.out.println("Order By Sort Term: " + orderBySortTerm);
    }
    orderByParams.add(orderBySortTerm);
  }

  public void orderByScopedSortTerm(String identifier, List<IOslcSortTerm> sortTerms) throws OslcQueryException
  {
    IOslcSortTerm oslcSortTerm = new RqlOslcSortTerm(this);
    oslcSortTerm.setIdentifier(identifier);
    oslcSortTerm.setScopedSortTerms(sortTerms);
    String orderBySortTerm = oslcSortTerm.toString();
    if (verbose)
    {
      System.out.println("Order By Scoped Sort Term: " + orderBySortTerm);
    }
    // Each signed leaf path is sorted on its own, in its own order.
    for (String leaf : orderBySortTerm.split(","))
    {
      orderByParams.add(leaf);
    }
  }

  public void prefixDefinition(String prefix, String namespace)
  {
    prefixDefinitions.put(prefix, namespace);
  }

  public String expandNS(String s)
  {
    // Replaces each prefix:local pair with <namespace+local>. Example: with "dc" defined as "ns/",
    // "dc:title" gives "<ns/title>". Text without a colon is returned unchanged, and an undefined
    // prefix throws RuntimeException.
    StringBuffer sb = new StringBuffer();
    Pattern p = Pattern.compile("([^:]+):([^:]+)");
    Matcher matcher = p.matcher(s);
    while (matcher.find())
    {
      String prefix = matcher.group(1);
      String ns = prefixDefinitions.get(prefix);
      if (ns == null)
      {
        throw new RuntimeException("Undefined namespace prefix: " + prefix);
      }
      String rest = matcher.group(2);
      matcher.appendReplacement(sb, "<"+ns+rest+">");
    }
    matcher.appendTail(sb);
    return sb.toString();
  }
  
  public List<String> getSelectParams()
  {
    return getSelectParams(false);
  }
  
  public List<String> getSelectParams(boolean mapToInternal)
  {
    // Builds a new list on each call, select entries before properties entries, optionally mapped
    // to internal URIs.
    List<String> mappedParams = new ArrayList<String>();
    for (String selectParam : selectParams)
    {
      mappedParams.add(mapToInternal ? OslcToRrsProperties.getInternalPropertyParameter(selectParam) : selectParam);
    }
    for (String propertyParam : propertyParams)
    {
      mappedParams.add(mapToInternal ? OslcToRrsProperties.getInternalPropertyParameter(propertyParam) : propertyParam);
    }
    return mappedParams;
  }

  public void setParsingProperties(boolean isParsingProperties)
  {
    // selectProperty reads this flag on each call, so it must be set before the matching
    // properties callbacks.
    this.isParsingProperties = isParsingProperties;
  }
  
  public boolean isParsingProperties()
  {
    return isParsingProperties;
  }
  
  public void setParsingSelect(boolean isParsingSelect)
  {
    this.isParsingSelect = isParsingSelect;
  }
  
  public boolean isParsingSelect()
  {
    return isParsingSelect;
  }
}
