/*
 * Parses SPARQL text once, with ARQ syntax, and hands back parts of it as text for building new
 * queries: the result variables, the WHERE body without its outer braces, the ORDER BY clause, the
 * variables used in sort keys, and the limit and offset. Limit and offset are returned as null
 * when unset. A parse failure surfaces in the constructor, so any instance holds a parsed query.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.SortCondition;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.sparql.core.Var;

import java.util.List;

public class SparqlExpr {
	
	private Query query;
	
	public SparqlExpr(String sparql) {
		
		try
		{
			
			query = QueryFactory.create(sparql, Syntax.syntaxARQ);
			
		}
		catch(RuntimeException rte)
		{
			// The message carries the full query text and the parser's message, and the original
			// exception stays as the cause.
			throw new RuntimeException("SPARQL error when parsing:\n"+sparql+"\n\n"+rte, rte);
		}
        
	}
	
	public Query getQuery() {
		return query;
	}
	
	/**
	 * Result variable names come without '?'; for example [a, b] gives "?a ?b", and no variables
	 * gives "".
	 */
	public String getSelect() {
		StringBuilder sb = new StringBuilder();
		List<String> vars = query.getResultVars();
		int i=0;
		for (String var : vars)
		{
			if (i++ != 0) sb.append(" ");
			sb.append("?");
			sb.append(var);
		}
		return sb.toString();
	}
	
	/**
	 * Jena's rendering of the pattern is trimmed and loses at most one leading "{" and one
	 * trailing "}"; for example "{ ?s ?p ?o }" gives "?s ?p ?o".
	 */
	public String getWhere() {
		String where = query.getQueryPattern().toString();
		// remove start and end brackets
		where = where.trim();
		if (where.startsWith("{")) {
			where = where.substring(1);
		}
		// remove trailing end "}"
		if (where.endsWith("}")) {
			where = where.substring(0, where.length()-1);
		}
		where = where.trim();
		return where;
	}
	
	public String getOrderBy() {
		StringBuilder sb;

		List<SortCondition> orderBy = query.getOrderBy();
		// No ordering gives null here, while getOrderByVars gives "" for the same case; the clause
		// text ends with a newline.
		if (orderBy==null || orderBy.size()==0) return null;
		
		sb = new StringBuilder("ORDER BY ");
		int i=0;
		for (SortCondition sc : orderBy)
		{
			if (i++ != 0) sb.append(" ");
			sb.append(sc.toString());
		}
		sb.append("\n");
		return sb.toString();
		
	}
	
	/**
	 * Collects every variable mentioned in every sort expression, so ORDER BY DESC(?a) ?b gives
	 * "?a ?b\n"; a variable used in two keys appears twice.
	 */
	public String getOrderByVars() {
	
	    StringBuilder sb;

        List<SortCondition> orderBy = query.getOrderBy();
        if (orderBy == null || orderBy.size() == 0) return "";

        sb = new StringBuilder("");
        int i = 0;
        for (SortCondition sc : orderBy)
        {
            for (Var var : sc.getExpression().getVarsMentioned()) {
                if (i++ != 0) sb.append(" ");
                sb.append("?");
                sb.append(var.getName());
            }
        }
        sb.append("\n");
        return sb.toString();
	    
	}
	
	public Long getLimit() {
		long limit = query.getLimit();
		// Jena reports an unset limit as a negative number, which becomes null here; getOffset
		// does the same for the offset.
		if (limit < 0) {
			return null;
		}
		return limit;
	}

	public Long getOffset() {
        long offset = query.getOffset();
        if (offset < 0) {
            return null;
        }
        return offset;
    }

}
