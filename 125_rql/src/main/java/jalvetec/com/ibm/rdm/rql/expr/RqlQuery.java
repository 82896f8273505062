/*
 * Represents a whole RQL query stored as an RDF resource whose select, where, sort and parameter
 * parts hang off fixed property URIs. Queries are built from text by the parser and read or
 * replaced one part at a time through typed getters and setters. Validation goes the other way: it
 * pretty-prints the query, parses that text again into a throwaway model, and reports any parse
 * failure with numbered source lines to the validation context.
 */
package jalvetec.com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;

import java.io.ByteArrayInputStream;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import jalvetec.com.ibm.rdm.rql.obj.Prop;
import jalvetec.com.ibm.rdm.rql.obj.ValidationContext;
import jalvetec.com.ibm.rdm.rql.parser.RqlParser;

public class RqlQuery extends RqlExpr {

	/**
	 * Each property URI is the RQL namespace followed by the matching Prop name; these four lines
	 * fix how query parts are stored in the model.
	 */
	private static final String SELECT_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.SELECT;
	private static final String WHERE_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.WHERE;
	private static final String SORT_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.SORT;
	private static final String PARAM_BLOCK_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.PARAMETERS;

	public RqlQuery() {
	}

	public RqlQuery(Model model) {
		super(model);
	}

	public RqlQuery(Model model, Resource resource) {
		super(model, resource);
	}

	public static RqlQuery parse(Model model, String rqlQuery) {
		// The text becomes bytes in the platform default charset before the parser reads it.
		RqlParser parser = new RqlParser(new ByteArrayInputStream(rqlQuery.getBytes()));
		RqlQuery query = null;
		try {
			query = parser.parse(model);
		} catch (Exception e) {
			// Any parser exception is rethrown unchecked, with its message and the full query text
			// appended for diagnosis.
			throw new RuntimeException(Messages.getString("RqlQuery.0") + e + "\n" + rqlQuery, e); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return query;
	}

	@Override
	public void validate(String name, ValidationContext context) {
		validate(name, "", context);
	}

	public void validate(String name, String prefix, ValidationContext context) {
		// Validation checks the printed form, optionally prefixed, so it catches queries that the
		// printer renders into text the parser cannot read.
		String ppRql = prefix + toString();
		ppRql = ppRql.trim();

		context.log(ppRql);

		RqlParser parser = new RqlParser(new ByteArrayInputStream(ppRql.getBytes()));
		Model model;
		try {
			// A fresh model is used so the trial parse leaves the query's own model untouched; the
			// parsed result is discarded and only success or failure matters.
			model = ModelFactory.createDefaultModel();
			parser.parse(model);
		} catch (Throwable pe) {
			context.error(name, pe.getMessage() + ":\n" + addLineNumbers(ppRql)); //$NON-NLS-1$
		}
	}

	/**
	 * Numbers lines from 1: "a\nb" becomes "1: a\n2: b\n".
	 */
	private static String addLineNumbers(String sparql) {
		String[] lines = sparql.split("\n"); //$NON-NLS-1$

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			sb.append(i + 1).append(": ").append(lines[i]).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sb.toString();
	}

	public SelectExpr getSelect() {
		// Every getter wraps the stored resource in a new expression object, so changes go to the
		// shared model and not to the wrapper.
		Resource selectResource = (Resource) getProperty(SELECT_P);
		return (selectResource == null ? null : new SelectExpr(model, selectResource));
	}

	public void setSelect(SelectExpr select) {
		// A null part is passed on as a null value to setProperty.
		setProperty(SELECT_P, (select == null ? null : select.getResource()));
	}

	public WhereExpr getWhere() {
		Resource whereResource = (Resource) getProperty(WHERE_P);
		return (whereResource == null ? null : new WhereExpr(model, whereResource));
	}

	public void setWhere(WhereExpr where) {
		setProperty(WHERE_P, (where == null ? null : where.getResource()));
	}

	public SortExpr getSort() {
		Resource sortResource = (Resource) getProperty(SORT_P);
		return (sortResource == null ? null : new SortExpr(model, sortResource));
	}

	public void setSort(SortExpr sort) {
		setProperty(SORT_P, (sort == null ? null : sort.getResource()));
	}

	public ParamBlockExpr getParamBlock() {
		Resource paramsBlockResource = (Resource) getProperty(PARAM_BLOCK_P);
		return (paramsBlockResource == null ? null : new ParamBlockExpr(model, paramsBlockResource));
	}

	public void setParamBlock(ParamBlockExpr paramBlock) {
		setProperty(PARAM_BLOCK_P, (paramBlock == null ? null : paramBlock.getResource()));
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitRqlQuery(context, this);
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitRqlQuery(defaultContext, this);
	}
}
