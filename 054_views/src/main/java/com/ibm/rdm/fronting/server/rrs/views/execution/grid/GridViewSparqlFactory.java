package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.SparqlExpr;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.SparqlFragment;
import com.ibm.rdm.fronting.server.util.Formatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GridViewSparqlFactory {
	
	public String createFullLinkViewQuerySparql(String linkSparql, String[] selectedObjects, String selectedLinkType, String selectedDirection) {
		StringBuilder sparql = new StringBuilder();
		SparqlExpr linkSparqlExpr = new SparqlExpr( linkSparql );
		
		sparql.append(ViewNs.getPrefixBlock());
		String params = linkSparqlExpr.getSelect();
		
		String linkWhere = linkSparqlExpr.getWhere();
		// The URL filter restricts R2 here, while the summary query restricts R1.
		String linkWhereWithUrlFilter = addUrlFilter("R2", linkWhere, selectedObjects);
		
		//Split it into main bit and RHS of optional
		int optional = linkWhereWithUrlFilter.indexOf("OPTIONAL");
		String linkOptional = null;
		if( optional != -1 ) {
			linkOptional = linkWhereWithUrlFilter.substring( optional );
			linkWhereWithUrlFilter = linkWhereWithUrlFilter.substring( 0, optional );
		}
			
		// The projection must name L1, R2, L1_subjObj1 and R1 because the sub query only exposes
		// those variables to the outer query.
		sparql.append("SELECT DISTINCT ?R1 ?R2 ?linkType ?L1_subjObj1 ?L1 "+params+"\n" );
		sparql.append("WHERE {\n");
		
		//If there is an optional part, put the LHS into a sub query and append the optional after it
		if(linkOptional != null) {
			// The sub query holds the required patterns so that the filtered row set is fixed
			// before the OPTIONAL part is joined to it.
			sparql.append("{ SELECT ?L1 ?R2 ?L1_subjObj1 ?R1\n" );
			sparql.append("WHERE {\n");
			sparql.append(linkWhereWithUrlFilter+" . \n");
			sparql.append("}\n}\n");
			
			sparql.append(linkOptional);
		} else {
			sparql.append(linkWhereWithUrlFilter+" . \n");
		}
		
		//Restrict L1 to the selected link type
		if(selectedLinkType != null) {
			// This fixed-predicate pattern and the ?linkType pattern below both bind
			// rdf:predicate, so only links of the selected type survive.
			sparql.append("  ?L1 rdf:predicate <"+escapeIri(selectedLinkType)+"> .\n");
		}
		sparql.append("  ?L1 rdf:predicate ?linkType .\n");
		sparql.append("  ?linkType dcterms:title ?linkTypeTitle .\n");

		// Any direction other than "in" or "out", including null, adds no subject constraint and
		// returns links both ways.
		if( "in".equalsIgnoreCase(selectedDirection) ) {
			sparql.append("  ?L1 rdf:subject ?R1 .\n");
		} else if("out".equalsIgnoreCase(selectedDirection) ) {
			sparql.append("  ?L1 rdf:subject ?R2 .\n");
		}

		sparql.append("  ?L1 rdf:type rm:Link .\n");
		// R1 may lack a modified date and still be returned, but R2 must have one.
		sparql.append("  OPTIONAL { ?R1 dcterms:modified ?R1_modifiedAt . }\n");
		sparql.append("  ?R2 dcterms:modified ?R2_modifiedAt .\n");
		sparql.append("}\n");
		//Sort by R1 and R2 modifiedAt
		sparql.append("ORDER BY desc(?R1_modifiedAt) desc(?R2_modifiedAt) ?L1_subjObj1 ?linkTypeTitle ?R1 ?R2\n");
		
		// LIMIT and OFFSET are carried over from the link query so that paging still applies to
		// the drill-down rows.
		Long limit = linkSparqlExpr.getLimit();
		if(limit != null) {
			sparql.append("LIMIT "+limit+"\n");
	    }
		
		Long offset = linkSparqlExpr.getOffset();
		if(offset != null) {
			sparql.append("OFFSET "+offset+"\n");
		}
		
		return sparql.toString();
	}
	
	/**
	 * Counts links per R1, link type and L1_subjObj1. It keeps no LIMIT or OFFSET from the link
	 * query.
	 */
	public String createSummaryLinkViewQuerySparql(String linkSparql, String[] selectedObjects, String selectedLinkType, String selectedDirection) {
		String fromVar = "R1";
		StringBuilder sparql = new StringBuilder();
		SparqlExpr linkSparqlExpr = new SparqlExpr( linkSparql );
		
		String linkWhere = linkSparqlExpr.getWhere();
		String linkWhereWithUrlFilter = addUrlFilter(fromVar, linkWhere, selectedObjects);
		
		sparql.append(ViewNs.getPrefixBlock());
		sparql.append("SELECT ?"+fromVar+" ?linkType ?L1_subjObj1 (count(*) as ?count)\n" );
		sparql.append("WHERE {\n");
		sparql.append(linkWhereWithUrlFilter+" .\n");
		if(selectedLinkType != null) {
			sparql.append("  ?L1 rdf:predicate <"+escapeIri(selectedLinkType)+"> .\n");
		}
		sparql.append("  ?L1 rdf:predicate ?linkType .\n");
		sparql.append("  ?linkType dcterms:title ?linkTypeTitle .\n");
		if( "in".equalsIgnoreCase(selectedDirection) ) {
			sparql.append("  ?L1 rdf:subject ?R1 .\n");
		} else if("out".equalsIgnoreCase(selectedDirection) ) {
			sparql.append("  ?L1 rdf:subject ?R2 .\n");
		}
		sparql.append("  ?L1 rdf:type rm:Link .\n");
		sparql.append("  ?"+fromVar+" dcterms:modified ?"+fromVar+"_modifiedAt .\n");
		sparql.append("}\n");
		//Group and sort by modifiedAt of fromVar
		sparql.append("GROUP BY ?"+fromVar+" ?"+fromVar+"_modifiedAt ?L1_subjObj1 ?linkTypeTitle ?linkType\n");
		sparql.append("ORDER BY desc(?"+fromVar+"_modifiedAt) ?"+fromVar+" ?L1_subjObj1 ?linkTypeTitle ?linkType\n");

		return sparql.toString();
	}
	
	
	/**
	 * If selectedObjects is not empty then a FILTER will be added to restrict
	 * the view results to those in the selectedObjects, otherwise it returns the linkWhere unchanged
	 */
	private String addUrlFilter(String var, String linkWhere, String[] selectedObjects) {
		if( selectedObjects.length == 0 ) {
			return linkWhere;
		}

		SparqlFragment filterByUrlSparql = createFilterByUrlSparql(var, selectedObjects);
		
		String urlFilterInsertionPoint = "^.*\\?"+var+".*$";
		Pattern p = Pattern.compile(urlFilterInsertionPoint, Pattern.MULTILINE);
		Matcher m = p.matcher(linkWhere);
		
		StringBuffer sb = new StringBuffer();
		if( m.find() ) {
			// quoteReplacement stops '$' and '\' in the URLs from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group()+"\n"+filterByUrlSparql));
			m.appendTail(sb);
			return sb.toString();
		}
		throw new RuntimeException("Could not find insertion point for URL filter:\n"+linkWhere);
	}

	/**
	 * Builds one OR-ed equality per URL; for two URLs the result is "FILTER (?R2 = <a> || ?R2 =
	 * <b>) .".
	 */
	private SparqlFragment createFilterByUrlSparql(String var, String[] selectedObjects) {
		SparqlFragment sparql = new SparqlFragment();
		
		sparql.append("  FILTER (");
		int i = 0;
		for (String url : selectedObjects) {
			if(i++ > 0) {
				sparql.append(" || ");
			}
			sparql.append("?"+var+" = <"+escapeIri(url)+">");
		}
		sparql.append(") .");
		return sparql;
	}

	/**
	 * Percent-encodes the characters that may not appear inside a SPARQL IRI reference.
	 */
	private static String escapeIri(String iri) {
		if( iri == null ) {
			return null;
		}
		StringBuilder sb = new StringBuilder(iri.length());
		for (int i = 0; i < iri.length(); i++) {
			char c = iri.charAt(i);
			// Control characters, space and the listed delimiters become %XX; for example a space
			// becomes %20 and '<' becomes %3C.
			if( c <= 0x20 || "<>\"{}|^`\\".indexOf(c) != -1 ) {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	

	
	/**
	 * By default without a resource context or a rowSparql the count will apply to the total
	 * number of all artifacts http://galbenia.net/ns/rm#Artifact.</br>
	 * 
	 * If the resource context is provided then the count will apply to the total only for
	 * the resources in the resource context.</br>
	 * 
	 * If rowSparql is supplied then this is used in the subselect to get the artifact subset
	 * used in the count.</br>
	 */
	public String createCountViewQuerySparql(String resourceContext, String rowSparql, boolean drillDown, boolean summary) {

		String var = "R1";
		String selectCount = "SELECT (count(distinct ?R1) as ?count)\nWHERE {\n";
		String selectClose = "}\n";
		if( drillDown ) { 
			if( summary  ) {
				var = "R1";
				selectCount = "SELECT (count(distinct *) as ?count)\nWHERE {\n  SELECT ?R1 ?linkType ?L1_subjObj1\n  WHERE {\n";
			} else {
				var = "R2";
				selectCount = "SELECT (count(distinct *) as ?count)\nWHERE {\n  SELECT ?R1 ?R1_resourceContext ?R2 ?linkType ?L1_subjObj1 ?L1 ?R1\n  WHERE {\n";
			}
			selectClose = "  }\n}";
		}
		
		StringBuilder sparql = new StringBuilder();
		sparql.append(ViewNs.getPrefixBlock());
		
		sparql.append(selectCount);
		String where = extractWhereFromQuery(rowSparql);
		
		//If there is an optional and a nested WHERE, unwrap the sub query and drop its closing braces
		int optional = where.indexOf("OPTIONAL");
		// A nested WHERE is left by the sub query in the link query. Unwrapping it leaves two
		// surplus closing braces before OPTIONAL, which are then removed.
		if( optional != -1 && where.indexOf("\nWHERE {") != -1 ) {
			where = extractWhereFromQuery(where);
			optional = where.indexOf("OPTIONAL");
			where = removeClosingBraces(where, optional, 2);
		}
		
		if( resourceContext != null && !resourceContext.equals("") ) {
			where = appendSparqlTerm(where, "  ?"+var+" jfs:resourceContext <"+escapeIri(resourceContext)+"> .\n");
		}
		where = appendSparqlTerm(where, "  ?"+var+" rdf:type rm:Artifact .\n");
		
		sparql.append(where + "\n");
		sparql.append(selectClose);
		return sparql.toString();
	}

	/**
	 * Removes the last count '}' characters that come before index end, keeping the text from end
	 * onwards. It fails if fewer braces exist before that point.
	 */
	private String removeClosingBraces(String where, int end, int count) {
		String endSegment = "";
		// If end is the last index, the final character is not kept as an end segment.
		if( end < where.length()-1 ) {
			endSegment = where.substring(end);
			where = where.substring(0, end);
		}
		
		for(int i=0; i<count; i++) {
			int closingIndex = where.lastIndexOf((int)'}');
			where = where.substring(0, closingIndex);
		}
		
		return where+endSegment;
	}

	private String extractWhereFromQuery(String sparql) {
		int whereIdx = sparql.indexOf("\nWHERE {");
		if( whereIdx < 0 ) {
			throw new RuntimeException("Could not find WHERE in SPARQL query:"+sparql);
		}
		
		//Keep the opening brace so that it is stripped together with the closing one below
		String where = sparql.substring(whereIdx + "\nWHERE ".length() ).trim();
		// Solution modifiers are dropped line by line, so a modifier sharing a line with a pattern
		// also removes that pattern.
		Pattern orderBy = Pattern.compile("^\\s*(ORDER\\s+BY|GROUP\\s+BY|LIMIT|OFFSET).*$", Pattern.MULTILINE);
		Matcher m = orderBy.matcher( where );
		where = m.replaceAll("");
		where = where.trim();
		
		if( where.startsWith("{")) {
			where = where.substring(1);
			if( where.endsWith("}")) {
				where = where.substring(0,where.length()-1);
			}
			where = where.trim();
		}
		return where;
	}
	
	/**
	 * Terminates the last line with " ." unless it already ends with a period or is a FILTER, so
	 * the appended triple stays a separate pattern.
	 */
	private String appendSparqlTerm(String sparql, String term) {
		sparql = sparql.trim();
		if( sparql.length() > 0 ) {
			String[] lines = sparql.split("\n");
			if( lines.length > 0 ) {
				//Check it ends with a period.
				String line = lines[lines.length - 1];
				line = line.trim();
				if( !line.endsWith(".") && !line.startsWith("FILTER") ) {
					sparql += " .\n";
				}
			}
		}
		sparql = sparql.trim() +"\n"+ term+"\n";
		return sparql;
	}
	
	public String createArtifactViewQuerySparqlWithProject(boolean optional, String basicRowQuerySparql) {
		String rowSparql = basicRowQuerySparql;
		
		rowSparql = rowSparql.replace("SELECT DISTINCT ?R1", "SELECT DISTINCT ?R1 ?R1_resourceContext");
		
		String optOpen = optional ? "OPTIONAL {" : "";
		String optClose = optional ? " }" : "";
		// The pattern is placed before the last "}\n", which is assumed to close the outer WHERE
		// block.
		rowSparql = Formatter.replaceLast(rowSparql, "}\n", "  "+optOpen+" ?R1 jfs:resourceContext ?R1_resourceContext ."+optClose+"\n}\n");
		return rowSparql;
	}
	

}
