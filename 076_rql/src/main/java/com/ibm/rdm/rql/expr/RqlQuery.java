/*
 * Top-level query node. Its select, where, sort and parameter-block parts hang off its RDF
 * resource as properties, and each getter wraps the stored resource in the matching expression
 * class. parse builds a query from text through the parser. validate works the other way: it
 * pretty-prints the query and parses that text again in a fresh model, reporting failures to a
 * validation context instead of throwing.
 */
package com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.Prop;
import com.ibm.rdm.rql.obj.ValidationContext;
import com.ibm.rdm.rql.parser.RqlParser;

import java.io.ByteArrayInputStream;

/** The top level expression is here.
 */
public class RqlQuery extends RqlExpr {
	
	/**
	 * Each property URI is the RQL namespace plus a name from Prop, and the getter and setter for
	 * a part share the same constant, so a part written by a setter is found by its getter.
	 */
	private static final String SELECT_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.SELECT;
	private static final String WHERE_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.WHERE;
	private static final String SORT_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.SORT;
	private static final String PARAM_BLOCK_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.PARAMETERS;

	public RqlQuery() {
	}

	public RqlQuery( Model model ){
		super(model);
	}
	
	public RqlQuery( Model model, Resource node ){
		super(model, node);
	}

	public static RqlQuery parse( Model model, String rqlQuery ){
		RqlQuery query = null;
		// getBytes with no argument encodes with the platform default charset.
		RqlParser parser = new RqlParser( new ByteArrayInputStream(rqlQuery.getBytes()) );
		try {
			query = parser.parse( model );
		} catch( Throwable e ){
			// Any Throwable, errors included, is rethrown as a RuntimeException whose message
			// carries the cause and, after a newline, the query text.
			throw new RuntimeException(Messages.getString("RqlQuery.0")+e+"\n"+rqlQuery, e); //$NON-NLS-1$
		}
		
		return query;
	}

	@Override
	public void validate( String parentToken, ValidationContext ctx ){
		// Validating without defaults uses an empty prefix.
		validate(parentToken, "", ctx);
	}
	
	/** Pretty-prints this query with the given prefix and re-parses it, reporting parse errors to the context. */
	public void validate( String parentToken, String defaults, ValidationContext ctx ){
		// The prefix is joined directly to the printed query with no separator, then surrounding
		// whitespace is trimmed.
		String ppRql = (defaults + this.toString()).trim();
		ctx.log(ppRql);
		RqlParser parser = new RqlParser( new ByteArrayInputStream(ppRql.getBytes()) );
		try {
			// A new model keeps the trial parse from adding statements to this query's model.
			Model model = ModelFactory.createDefaultModel();
			parser.parse( model );
		} catch( Throwable pe ){
			// The parser message is followed by the numbered query text, so a reported line can be
			// matched to the printed RQL.
			ctx.error(parentToken, pe.getMessage() + ":\n" + addLineNumbers(ppRql));  //$NON-NLS-1$
		}
		
	}

	/**
	 * Numbers lines from 1, e.g. "a\nb" becomes "1: a\n2: b\n"; split drops trailing empty lines.
	 */
	private static String addLineNumbers( String sparql ){
		String[] lines = sparql.split("\n");
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < lines.length; i++ ){
			sb.append((i+1)+": "+lines[i]+"\n");
		}
		return sb.toString();
	}

	public SelectExpr getSelect(){
		// The property value is cast to Resource; when the property is absent the getter returns
		// null.
		Resource selectNode = (Resource) this.getProperty(SELECT_P);
		return selectNode == null ? null : new SelectExpr(model, selectNode);
	}
	
	public void setSelect( SelectExpr select ){
		this.setProperty(SELECT_P, select == null ? null : select.getResource());
	}
	
	public WhereExpr getWhere(){
		Resource whereNode = (Resource) this.getProperty(WHERE_P);
		return whereNode == null ? null : new WhereExpr(model, whereNode);
	}
	
	public void setWhere( WhereExpr where ){
		this.setProperty(WHERE_P, where == null ? null : where.getResource());
	}

	public SortExpr getSort(){
		Resource sortNode = (Resource) this.getProperty(SORT_P);
		return sortNode == null ? null : new SortExpr(model, sortNode);
	}
	
	public void setSort( SortExpr sort ){
		this.setProperty(SORT_P, sort == null ? null : sort.getResource());
	}

	public ParamBlockExpr getParamBlock(){
		Resource paramBlockNode = (Resource) this.getProperty(PARAM_BLOCK_P);
		return paramBlockNode == null ? null : new ParamBlockExpr(model, paramBlockNode);
	}
	
	public void setParamBlock( ParamBlockExpr paramBlock ){
		this.setProperty(PARAM_BLOCK_P, paramBlock == null ? null : paramBlock.getResource());
	}	
	@Override
	public Object accept( Context ctx, RqlVisitor visitor ){
		return visitor.visitRqlQuery(ctx, this);
	}
	
	@Override
	public String toString() {
		// Prints with defaultContext, so no parameter set is available during printing.
		return (String) getPrettyPrinter().visitRqlQuery(defaultContext, this);
	}
}
