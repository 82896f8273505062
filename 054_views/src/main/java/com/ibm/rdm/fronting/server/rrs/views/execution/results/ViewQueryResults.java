/*
 * Turns a core query result set into a list of ViewQuerySolution maps and runs it through optional
 * transformers. The constructor converts each Result, appends it to the supplied list, transforms
 * that list and then freezes it as unmodifiable. join and joinLinks then copy variables from
 * another result set into the existing solutions in place: the list is fixed, but the solutions in
 * it stay mutable. Count, partial flag and reason are metadata that ViewQueryResultsWriterExecutor
 * copies into its writer. After close or expired the list is null, so iterator, length, toString
 * and a getCount with no set count throw NullPointerException.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.ViewQuerySolutionTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is designed to perform processing on the query result set (ea joins)
 *
 */
public class ViewQueryResults
{

	/**
	 * May be null, in which case transform does nothing.
	 */
	private List <ViewQuerySolutionTransformer> transformers;
	private List <ViewQuerySolution> solutions;
	/**
	 * Stays null until setCount is called; getCount then falls back to the number of solutions.
	 */
	private Long count;
	private boolean isPartialResult;
	private String reason;

	public ViewQueryResults(QueryResults resultSet) {
		this(resultSet, new ArrayList <ViewQuerySolution>(), null);
	}

	public ViewQueryResults(QueryResults resultSet, ViewQuerySolutionTransformer... transformers) {
		this(resultSet, new ArrayList <ViewQuerySolution>(), Arrays.asList(transformers));
	}

	public ViewQueryResults(QueryResults resultSet, List<ViewQuerySolutionTransformer> transformers) {
		this(resultSet, new ArrayList <ViewQuerySolution>(), transformers);
	}
	
	/**
	 * knownSolutions is modified: new solutions are appended after its existing entries. It is
	 * then wrapped rather than copied, so later changes the caller makes to that list show
	 * through.
	 */
	public ViewQueryResults(QueryResults resultSet, List <ViewQuerySolution> knownSolutions, List<ViewQuerySolutionTransformer> transformers)
	{
		this.transformers = transformers;
		
		// translate from core ModelQueryResults to view-based solutions
		
		this.isPartialResult = resultSet.getPartialResult();
		
		// Each Result becomes one solution holding its bindings keyed by name, in result order.
		for (Result r : resultSet.getResults())			
			knownSolutions.add(new ViewQuerySolution(r));	
		
		// transform it
		transform(knownSolutions);
		
		// finally, assign it to our list
		solutions = Collections.unmodifiableList(knownSolutions);
	}
	
	/**
	 * Overrides the size-based count, for example with a total that is larger than the solutions
	 * held.
	 */
	public void setCount(long count) {
		this.count = count;
	}
	
	/**
	 * For example, with no setCount and 25 solutions this returns 25.
	 */
	public Long getCount() {
		if (count != null)
			return count;
		else
			return new Long(length());
	}
	
	public void setPartialResult(boolean isPartialResult) {
		this.isPartialResult = isPartialResult;
	}
	
	public boolean getPartialResult() {
		return isPartialResult;
	}
	
	public void setReason(String reason) {
		this.reason = reason;
	}
	
	public String getReason() {
		return reason;
	}
	
	/**
	 * Build a hashmap of all solutions of this result set keyed by the string form of the 'name' var
	 */
	private Map <Object, ViewQuerySolution> buildSolutionMap(String name) {
		// Keys are the string form of each solution's value. If several solutions share a value,
		// the last one wins. A solution without the variable makes toString throw
		// NullPointerException.
		Map <Object, ViewQuerySolution> solutionMap = new HashMap <Object, ViewQuerySolution>();
		Iterator <ViewQuerySolution> it = this.iterator();
		while(it.hasNext()){
			ViewQuerySolution solution = it.next();
			String solName = solution.get(name).toString();
			solutionMap.put(solName, solution);
		}
		return solutionMap;
	}

	/**
	 * Process two result sets by joining on 'joinName'
	 * 
	 * @param results the result set to join to
	 * @param joinName the name of the join variable
	 */
	public void join(ViewQueryResults results, String joinName, String prefix)
	{
		// For each solution in the other set, finds the solution here with the same string join
		// value and copies in every variable except joinName, renamed with the prefix. Unmatched
		// solutions on either side are left as they are. Several matches for one value all merge
		// into the same solution, with later ones overwriting equal keys.
		Map <Object, ViewQuerySolution> solutionMap = buildSolutionMap(joinName);
		Iterator <ViewQuerySolution> it = results.iterator();
		while(it.hasNext()) {
			ViewQuerySolution solution = it.next();
			Object joinValue = solution.get(joinName);
			if(joinValue == null){
				// Every solution in the other set must bind joinName; otherwise the whole join
				// fails with this message followed by the variable name.
				throw new RuntimeException(Messages.ViewQueryResults_0 +joinName);
			}
			ViewQuerySolution sol = solutionMap.get(joinValue.toString());
			if(sol != null){
				sol.combine(prefix, solution, joinName);
			}
		}
	}
	
	public void joinLinks(ViewQueryResults results, String joinName, String prefix, boolean replace)
	{
		// Counts every inner iteration across all outer solutions and is never reset. With
		// replace, prefix "L", 2 solutions and 3 links, the first solution's matches get L0-, L1-,
		// L2- and the second's get L3-, L4-, L5-.
		int i = 0;
		Iterator <ViewQuerySolution> it = iterator();
		while (it.hasNext())
		{
			ViewQuerySolution solution = it.next();
			Iterator <ViewQuerySolution> rit = results.iterator();
			while(rit.hasNext()) {
				ViewQuerySolution linkSolution = rit.next();
				// linkDir, R1 and R2 must all be present as Binding objects, or the casts and
				// calls fail. Both branches apply the same test: this solution's R1 URI equals the
				// link's R2 URI.
				if ("out".equals( ((Binding)linkSolution.get("linkDir")).getLiteral().getContent())) { //$NON-NLS-1$ //$NON-NLS-2$
					if (((Binding)solution.get("R1")).getUri().equals(((Binding)linkSolution.get("R2")).getUri())) { //$NON-NLS-1$ //$NON-NLS-2$
						// The exclude argument is empty, so all link variables are copied. Without
						// replace, the prefix is just prefix+"-", so each later match overwrites
						// the earlier one.
						solution.combine(prefix+(replace?i:"")+"-", linkSolution, ""); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					if (((Binding)solution.get("R1")).getUri().equals(((Binding)linkSolution.get("R2")).getUri())) { //$NON-NLS-1$ //$NON-NLS-2$
						solution.combine(prefix+(replace?i:"")+"-", linkSolution, ""); //$NON-NLS-1$ //$NON-NLS-2$
					}			
				}
				i++;
				
			}
		}
		
	}
	
	private void transform(List <ViewQuerySolution> solutions){
		if(null == transformers){			
			return;
		}
		// Transformers run in list order, and each sees the list as the previous one left it.
		for(ViewQuerySolutionTransformer transformer : transformers){
			transformer.transform(solutions);
		}
	}
	
	public void close() {
		solutions = null;
	}

	/**
	 * Iterate over the solutions
	 */
	public Iterator <ViewQuerySolution> iterator()
	{
		return solutions.iterator();
	}

	/**
	 * Get the size of this result set
	 */
	public int length()
	{
		return solutions.size();
	}
	
	public void expired() {
		if(solutions != null)
			solutions = null;
	}
	
	/**
	 * Writes one line per solution, each ending with a newline.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for(ViewQuerySolution sol : solutions){
			sb.append(sol.toString());
			sb.append("\n"); //$NON-NLS-1$
		}
		return sb.toString();
	}
}
