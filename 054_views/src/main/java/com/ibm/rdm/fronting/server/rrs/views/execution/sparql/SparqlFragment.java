/*
 * Holds a piece of SPARQL text in a mutable builder, plus flags telling how it is used: the field
 * it belongs to, whether it is optional, not-bound or a filter, and link endpoints from and to.
 * combine builds a new fragment from two, isForObject decides which object owns a fragment, and
 * indent, postProcess and optimise rewrite the text. Those rewrites, and setSparql, swap in a new
 * builder, so code holding the old public builder will not see later changes.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.SparqlOptimiser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SparqlFragment
{
	private static Log logger = LogFactory.getLog(SparqlFragment.class);
	
	private String field;
	private boolean optional;
	private boolean notBound;
	private boolean filter;
	private String from;
	private String to;
	/**
	 * Public, and replaced by setSparql, indent, postProcess and optimise instead of being edited
	 * in place.
	 */
	public StringBuilder sparql;
	
	public SparqlFragment()
	{
		sparql = new StringBuilder();
	}
	
	public SparqlFragment(String sparql)
	{
		this();
		append(sparql);
	}
	
	public String getField()
	{
		return field;
	}
	public void setField(String field)
	{
		this.field = field;
	}
	public boolean isOptional()
	{
		return optional;
	}
	public void setOptional(boolean optional)
	{
		this.optional = optional;
	}
    public boolean isNotBound()
    {
        return notBound;
    }
    public void setNotBound(boolean not)
    {
        this.notBound = not;
    }
	public boolean isFilter()
	{
		return filter;
	}
	
	public String getFrom() {
		return from;
	}
	
	public void setFrom(String from) {
		this.from = from;
	}
	
	public String getTo() {
		return to;
	}
	
	public void setTo(String to) {
		this.to = to;
	}
	
	/**
	 * A fragment counts as a link as soon as either endpoint is set.
	 */
	public boolean isForLink() {
		return !(from == null && to == null);
	}
	
	public void setFilter(boolean filter)
	{
		this.filter = filter;
	}
	public String getSparql()
	{
		return sparql.toString();
	}
	
	public void setSparql(String sparql)
	{
		this.sparql = new StringBuilder(sparql);
	}
	
	public void append(SparqlFragment fragment)
	{
		sparql.append(fragment.getSparql());
	}
	
	public void append(Object sparql)
	{
		this.sparql.append(sparql);
	}
	
	/**
	 * Neither input is changed: the text is this fragment's followed by the other's, the three
	 * flags are ORed, and field, from and to come from this fragment only.
	 */
	public SparqlFragment combine(SparqlFragment fragment)
	{
		SparqlFragment combined = new SparqlFragment(sparql.toString());
		combined.setField(field);
		combined.setNotBound(notBound || fragment.isNotBound());
		combined.setOptional(optional || fragment.isOptional());
		combined.setFilter(isFilter() || fragment.isFilter());
		combined.setFrom(from);
		combined.setTo(to);
		combined.append(fragment);
		
		return combined;
	}
	
	/**
	 * For links both ends must be set; with from "b" and to "a" the fragment is for "a" and not
	 * for "b". For fields, "a.b" is for "a" but "ab" is not.
	 */
	public boolean isForObject(String object) {
		if (isForLink()) {
			
			// a link belongs to the end that sorts first, so it is only claimed once
			if (from.equals(object) 
					/**/&& from.compareTo(to) <= 0
					|| to.equals(object)
					/**/&& to.compareTo(from) <= 0) {
				return true;
			}
			return false;
		} else
		if (getField().equals(object) 
		/**/|| getField().startsWith(object+"."))
    	{
    		return true;
    	} 
		return false;
	}
	
    /** indent */
    public void indent()
    {
        // Every line, an empty one included, gets two leading spaces and a newline, so empty text
        // becomes "  \n".
        if (sparql == null) return;
        String[] ss = sparql.toString().split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<ss.length; i++) {
            sb.append("  ");
            sb.append(ss[i]);
            sb.append("\n");
        }
        sparql = sb;
    }
	
    public void postProcess()
    {
    	long t1 = System.currentTimeMillis();
		// A new post-processor is made each time because it keeps state across the lines it reads.
		SparqlPostProcessor pp = new SparqlPostProcessor();
		sparql = new StringBuilder(pp.postProcess(sparql.toString()));
		if (logger.isDebugEnabled()) {
			long t2 = System.currentTimeMillis();
			long latency = t2-t1;
			logger.debug("Post processing RQL fragment took "+latency+"ms");
		}
    }
    
    public void optimise(GenContext context) {
    	long t1 = System.currentTimeMillis();
    	SparqlOptimiser opt = new SparqlOptimiser();
    	sparql = new StringBuilder(opt.optimise(context, sparql.toString()));
		if (logger.isDebugEnabled()) {
			long t2 = System.currentTimeMillis();
			long latency = t2-t1;
			logger.debug("Optimising RQL fragment took "+latency+"ms");
		}
    }
    
    public String numBrackets()
    {
    	// Counts parentheses in the toString output, so the field label and OPTIONAL wrapper are
    	// counted along with the text.
    	String s = toString();
    	int open = 0;
    	int close = 0;
    	while (s.contains("("))
    	{
    		s = s.replaceFirst("\\(", "");
    		open++;
    	}
    	while (s.contains(")"))
    	{
    		s = s.replaceFirst("\\)", "");
    		close++;
    	}
    	return "open: "+open+", close: "+close;
    }
    
	/**
	 * Only field and optional change the rendering; with field "x", optional set and text "?s ?p
	 * ?o\n" the result is "x:\nOPTIONAL {\n?s ?p ?o\n}".
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (field != null)
		{
			sb.append(field);
			sb.append(":\n");
		}
		if (optional)
		{
			sb.append("OPTIONAL {\n");
		}
		sb.append(sparql);
		if (optional)
		{
			sb.append("}");
		}
		
		return sb.toString();
	}

}
