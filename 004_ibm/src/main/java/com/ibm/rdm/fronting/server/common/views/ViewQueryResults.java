/*
 * Wraps each row of a query result set as a ViewQuerySolution and keeps the result set's paging,
 * timeout, partial-result, reason and max-links metadata. Every public constructor leads into the
 * three-argument one. That constructor converts each Result, runs the optional transformers over
 * the whole list in order, then makes the list unmodifiable. Later changes only replace that list
 * or edit solutions inside it: append builds a new combined list, join and joinLinks merge values
 * into existing solutions, and close or expired drop the list. After that, iterator, length,
 * toString and createHash have no list to read.
 */
package com.ibm.rdm.fronting.server.common.views;

import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * An instance of this class represents an object-oriented solution to the
 * results of an RDF query.
 */
public class ViewQueryResults {
	
	/**
	 * Shared class-level logger that transform uses to time each transformer.
	 */
	private static Log perfLogger = PerfLog.getPerfLogger(ViewQueryResults.class);
	
	/**
	 * Applied in list order, once, during construction; null means no transformation.
	 */
	private List<ViewQuerySolutionTransformer> transformers;
	/**
	 * A Solution represents a single row from the flat results table produced from the
	 * transformation of an RDF result set.
	 */
	private List<ViewQuerySolution> solutions;
	
	/**
	 * Explicit total set through setCount or summed by append; when null, getCount falls back to
	 * the number of held solutions.
	 */
	private Long count;
	private boolean isTimeoutReached;
	private boolean isPartialResult;
	private String reason;
	private boolean offsetPaging;
	private Long offset;
	/**
	 * When either is set, getCount reports null because the results are paged by offsets.
	 */
	private Long nextOffset, prevOffset;
	private boolean isMaxLinksResults;
	
	/**
	 * Constructor.
	 * @param resultSet the structured table of results
	 */
	public ViewQueryResults(QueryResults resultSet){
		// Null transformers make transform do nothing, so the solutions are the converted rows as
		// they are.
		this(resultSet, new ArrayList<ViewQuerySolution>(), null);
	}
	
	public ViewQueryResults(QueryResults resultSet, ViewQuerySolutionTransformer... transformers){
		this(resultSet, new ArrayList<ViewQuerySolution>(), Arrays.asList(transformers));
	}
	
	public ViewQueryResults(QueryResults resultSet, List<ViewQuerySolutionTransformer> transformers){
		this(resultSet, new ArrayList<ViewQuerySolution>(), transformers);
	}
	
	/**
	 * The results list must be set because the constructor iterates it; the outcome has zero
	 * solutions and the metadata of a fresh QueryResults.
	 */
	public static ViewQueryResults emptyResults(){
		QueryResults qr = new QueryResults();
		qr.setResults(new ArrayList<Result>());
		return new ViewQueryResults(qr);
	}

	/**
	 * Appends the solutions of another ViewQueryResults to the end of this one.
	 * @param res
	 */
	public void append(ViewQueryResults res) {
		if (res != null){
			// Copies into a new list because the current one is unmodifiable; this instance's
			// transformers are not run on the appended rows.
			List<ViewQuerySolution> appended = new ArrayList<ViewQuerySolution>(solutions);
			appended.addAll(res.getSolutions());
			solutions = Collections.unmodifiableList(appended);
			// The total stays null if either side has no explicit count, and getCount then uses
			// the combined length; e.g. counts 10 and 5 give 15 only when both were set.
			if (count != null && res.count != null){
				count += res.count;
			}
			// The flags are ORed, so one timed-out or partial input marks the merged result.
			isTimeoutReached = isTimeoutReached || res.isTimeoutReached;
			isPartialResult = isPartialResult || res.isPartialResult;
		}
	}
	
	/**
	 * knownSolutions is filled in place and becomes the held list, so it must be mutable;
	 * transformers see any entries it already had plus the new rows.
	 */
	public ViewQueryResults(QueryResults resultSet, List<ViewQuerySolution> knownSolutions, List<ViewQuerySolutionTransformer> transformers){
		this.transformers = transformers;
		this.isTimeoutReached = resultSet.getTimeoutReached();
		setOffsetPaging(resultSet.isOffsetPaging());
		setOffset(resultSet.getOffset());
		setNextOffset(resultSet.getNextOffset());
		setPrevOffset(resultSet.getPrevOffset());
		this.isPartialResult = resultSet.getPartialResult();
		this.reason = resultSet.getReason();
		this.isMaxLinksResults = resultSet.isMaxLinksResults();
		for (Result result : resultSet.getResults()){
			knownSolutions.add(new ViewQuerySolution(result));			
		}
		// Transforming before wrapping lets transformers modify, add or remove entries.
		transform(knownSolutions);
		this.solutions = Collections.unmodifiableList(knownSolutions);
	}
	
	public void setCount(long count) {
		this.count = count;
	}
	
	/**
	 * Returns null when any paging offset is present, otherwise the explicit count, or else the
	 * current length; e.g. 7 rows with no count and no offsets give 7.
	 */
	public Long getCount(){
		if (!isCountSupported()){
			return null;
		} else if (count != null){
			return count;
		} else {
			return (long)length();
		}

	}

	public boolean isCountSupported() {
		return prevOffset == null && nextOffset == null;
	}

	public void setTimeoutReached(boolean isTimeoutReached) {
		this.isTimeoutReached = isTimeoutReached;
	}
	
	public boolean getTimeoutReached(){
		return isTimeoutReached;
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
	
	public String getReason(){
		return reason;
	}
	
	public void setMaxLinksResults(boolean isMaxLinksResults){
		this.isMaxLinksResults = isMaxLinksResults;
	}
	
	public boolean isMaxLinksResults(){
		return isMaxLinksResults;
	}

	/**
	 * Keys by the string form of the named value; if several solutions share a key, the last one
	 * iterated wins.
	 */
	private Map<Object, ViewQuerySolution> buildSolutionMap(String name){
		Map<Object, ViewQuerySolution> solutionMap = new HashMap<Object, ViewQuerySolution>();
		Iterator<ViewQuerySolution> it = iterator();
		while (it.hasNext()){
			ViewQuerySolution solution = it.next();
			String solName = solution.get(name).toString();
			solutionMap.put(solName, solution);
		}
		return solutionMap;
	}
	
	/**
	 * Joins another set of results with the current results and adds the joined
	 * variables to the current result.
	 * @param results Other set of results
	 * @param joinName Name of the joined property
	 * @param prefix Prefix for the joined values that are added.
	 */
	public void join(ViewQueryResults results, String joinName, String prefix){
		// The map keys are strings, so the lookup uses the string form of the joined value.
		Map<Object, ViewQuerySolution> solutionMap = buildSolutionMap(joinName);
		// Each solution in the other results is looked up by its join value; unmatched rows are
		// ignored, and one solution here can be combined several times.
		Iterator<ViewQuerySolution> it = results.iterator();
		while (it.hasNext()){
			ViewQuerySolution solution = it.next();
			Object joinValue = solution.get(joinName);
			if (joinValue == null){
				// A missing join value in the other results stops the whole join with a localized
				// message naming the property.
				throw new RuntimeException(((Messages)RRSNLS.getNLS(Messages.class)).ViewQueryResults_0 + joinName);
			}
			ViewQuerySolution sol = solutionMap.get(joinValue.toString());
			if (sol != null){			
				sol.combine(prefix, solution, joinName);
			}
		}
	}

	public void joinLinks(ViewQueryResults results, String joinName, String prefix, boolean replace) {
		// The counter is never reset between outer iterations, so with replace set each pair gets
		// its own prefix index; e.g. 2 solutions and 3 links give indices 0 to 5, prefixes "p0-"
		// through "p5-".
		int i=0;
		Iterator<ViewQuerySolution> it = iterator();
		while (it.hasNext()){
			ViewQuerySolution solution = it.next();
			Iterator<ViewQuerySolution> rit = results.iterator();
			while (rit.hasNext()){
				ViewQuerySolution linkSolution = rit.next();
				if ("out".equals(((Binding)linkSolution.get("linkDir")).getLiteral().getContent())){
					// A solution takes a link's values when its R1 URI equals the link's R2 URI.
					if (((Binding)solution.get("R1")).getUri().equals(((Binding)linkSolution.get("R2")).getUri())){
						solution.combine(prefix+(replace?i:"")+"-", linkSolution, "");
					}						
				} else {
					if (((Binding)solution.get("R1")).getUri().equals(((Binding)linkSolution.get("R2")).getUri())){
						solution.combine(prefix+(replace?i:"")+"-", linkSolution, "");
					}						
				}
				i++;
			}
		}
	}

	
	private void transform(List<ViewQuerySolution> solutions) {
		if (transformers != null){
			for (ViewQuerySolutionTransformer transformer : transformers){
				// The timing label includes the transformer's class so each step is logged
				// separately.
				PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "transform" + transformer.getClass());
				perfLog.startTiming();
				transformer.transform(solutions);
				perfLog.endTiming();
			}
		}
	}

	/**
	 * Close the ViewQueryResults and clean up all existing solutions
	 */
	public void close() {
		if (solutions != null){
			// the list is unmodifiable, so it is released rather than cleared
			solutions = null;
		}
	}

	/**
	 * Getter for solutions
	 */
	private List<ViewQuerySolution>getSolutions(){
		return solutions;
	}
	
	//TODO: Evaluate if this needs to be synchronized
	public Iterator<ViewQuerySolution> iterator(){
		// Iterates the unmodifiable list, so calling remove on this iterator throws
		// UnsupportedOperationException.
		return solutions.iterator();
	}
	
	public int length(){
		return solutions.size();
	}

	/**
	 * Same effect as close: the solution list is dropped.
	 */
	public void expired() {
		if (solutions != null){
			solutions = null;
		}
	}
	
	public void setOffsetPaging(boolean offsetPaging) {
		this.offsetPaging = offsetPaging;
	}
	
	public boolean isOffsetPaging() {
		return offsetPaging;
	}
	
	public void setOffset(Long offset) {
		this.offset = offset;
	}
	
	public Long getOffset() {
		return offset;
	}
	
	public void setNextOffset(Long offset) {
		this.nextOffset = offset;
	}
	
	public Long getNextOffset() {
		return nextOffset;
	}
	
	public void setPrevOffset(Long offset) {
		this.prevOffset = offset;
	}
	
	public Long getPrevOffset() {
		return prevOffset;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (ViewQuerySolution sol : solutions) {
			sb.append(sol.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	public String createHash() {
		// Concatenates the metadata and then each solution's string form in a fixed order;
		// String.valueOf turns a null reason into "null".
		StringBuilder resultsString = new StringBuilder(String.valueOf(getReason()));
		resultsString.append(getCount());
		resultsString.append(isOffsetPaging());
		resultsString.append(getOffset());
		resultsString.append(getNextOffset());
		resultsString.append(getPrevOffset());
		resultsString.append(getPartialResult());
		resultsString.append(getTimeoutReached());
		
		for (ViewQuerySolution solution : solutions) {
			resultsString.append(solution.toString());
		}
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {

		}				
		byte[] hashBytes = md.digest(resultsString.toString().getBytes());
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < hashBytes.length; i++) {
			// Masking with 0xFF stops negative bytes from sign-extending, and single hex digits
			// get a leading zero, so every byte gives two characters; e.g. byte 0x0A becomes "0a"
			// and a 16-byte digest gives 32 characters.
			String hex = Integer.toHexString(0xFF & hashBytes[i]);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}
}
