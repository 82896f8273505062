/*
 * Rewrites a block's expression list so that runs of triple terms about one row value, one
 * constant or one link are wrapped in a two-branch Union. One branch keeps the terms as they are.
 * The other moves them onto a ?B bound variable and joins that variable with an rm:boundArtifact
 * triple. optimise scans the list once and holds at most one pending run in a UnionToGenerate.
 * transformForUnion closes the run, puts the Union in the slot of the run's first term and queues
 * the run's terms for removal. The removal happens only after the scan ends.
 * shouldGenerateBoundArtifactField decides, from the reuse settings and the property
 * classification, whether a run qualifies at all.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations.RecursiveSparqlOptimisation;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Block;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Expr;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Let;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Union;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Where;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.PropertyClassification;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnionSparqlPostProcessor extends RecursiveSparqlOptimisation {

	// Like MATCHING_VAR, but also allows chained and "where" suffixes
	static final Pattern MATCHING_VAR_EXT = Pattern.compile("\\?R([0-9]+)_((fv|fvv|v|type|where)[0-9]*_?)+");
	
	// R1_fv0, R1_fvv0, R1_v0 or R1_type_0
	static final Pattern MATCHING_VAR = Pattern.compile("\\?R([0-9]+)_(fv|fvv|v|type_)[0-9]+");
	
	/**
	 * Matches either a double-quoted literal typed with an xsd: datatype or any IRI in angle
	 * brackets; group 0 is the whole constant.
	 */
	private Pattern MATCHING_CONST = Pattern.compile("(\\\"[^\\\"]*\\\"\\^\\^(xsd:[a-zA-Z]+)|<[^>]+>)");
	
	/**
	 * Row variables are ?R followed by digits only, such as ?R2; suffixed forms like ?R2_fv0 do
	 * not match.
	 */
	private static final Pattern ROW_OBJECT_MATCH = Pattern.compile("^\\?R(\\d+)$");

	/**
	 * Link variables such as ?L1; a term with this subject is only unioned as a link term.
	 */
	private static final Pattern LINK_OBJECT_MATCH = Pattern.compile("^\\?L(\\d+)$");
	
	/**
	 * The artifact format namespace wrapped in angle brackets, so it compares equal to a raw
	 * predicate that has not been through normalisePredicate.
	 */
	private static final String ARTIFACT_FORMAT_PREDICATE = 
		new StringBuilder("<").append(RRMType.WellKnownTypes.ArtifactFormat.getNamespace()).append(">").toString();

	private PropertyClassification propertyClassification;
	
	public UnionSparqlPostProcessor(GenContext context, PropertyClassification propertyClassification, Where where) {
		super(context, where);
		this.propertyClassification = propertyClassification;
	}
	
	/**
	 * Mutable state for the run currently being collected. The descriptive fields are copied from
	 * the run's first term when the run is opened. exprs and exprsToRemove are the same lists that
	 * optimise iterates and later drains.
	 */
	class UnionToGenerate {
		List<Expr> exprs;
		List<Expr> exprsToRemove;
		boolean queuedForGeneration;
		boolean isLinkTerm;
		int objectVarNum;
		String graph;
		String subject;
		String predicate;
		String object;
		String var;
		String value;
		int firstIdx;
	
		public UnionToGenerate(List<Expr> exprs, List<Expr> exprsToRemove) {
			this.exprs = exprs;
			this.exprsToRemove = exprsToRemove;
		}
	}
	
	public void optimise(Block block) {
		List<Expr> termsToRemove = new ArrayList<Expr>();
		List<Expr> exprs = block.getExprs();
		UnionToGenerate unionToGen = new UnionToGenerate(exprs, termsToRemove);
		// Link terms are unioned only outside drill-down; in drill-down a link term matches no
		// branch and closes any open run.
		boolean unionLinkTerms = !context.isDrillDown();
		int numExprs = exprs.size();
		for (int i=0; i<numExprs; i++) {
			Expr expr = exprs.get(i);
			boolean unionTerm = false;
			if (expr instanceof Term) {
				Term term = (Term) expr;
				String graph = term.getGraph();
				String subject = term.getSubject();
				String object = term.getObject();
				String predicate = term.getPredicate();
				if (object != null) {
					String var = null;
					String value = null;
					int objectVarNum = 0;
					boolean isLinkTerm = false;
					boolean matching = false;
					Matcher matcher = MATCHING_VAR.matcher(object);
					// A ?L subject rules out the variable, constant and _where branches, so such a
					// term can only qualify as a link term.
					boolean subjectLink = LINK_OBJECT_MATCH.matcher(term.getSubject()).matches();
					if( !subjectLink && matcher.matches() ){
						var = (matcher.group(0));
						objectVarNum = Integer.parseInt(matcher.group(1));
						predicate = normalisePredicate(predicate);
						matching = true;
					} else if( !subjectLink && (matcher = MATCHING_CONST.matcher(object)).matches()) {
						value = matcher.group(0);
						predicate = normalisePredicate(predicate);
						matching = true;
					} else if( unionLinkTerms && isLinkTerm(term) ){
						var = object;
						isLinkTerm = true;
						matching = true;
					} else if( !subjectLink && object.endsWith("_where") ){
						matcher = MATCHING_VAR_EXT.matcher(object);
						if( matcher.matches() ){
							var = (matcher.group(0));
							objectVarNum = Integer.parseInt(matcher.group(1));
							predicate = normalisePredicate(predicate);
							matching = true;
						}
					}
					if( matching ){
						if( predicate != null ){
							// A new variable, or no variable, ends the current run at i, so a run
							// only ever covers consecutive terms with the same var.
							if( unionToGen.queuedForGeneration &&  
								(var == null || !var.equals(unionToGen.var)) ){
								transformForUnion(unionToGen, i);
							}
							// A run starts only when the bound-artifact check passes; a matching
							// term that fails it joins nothing, and no run is opened for it.
							if( !unionToGen.queuedForGeneration &&
								shouldGenerateBoundArtifactField(context, isLinkTerm, var, predicate, subject) ){
								unionToGen.isLinkTerm = isLinkTerm;
								unionToGen.firstIdx = i;
								unionToGen.var = var;						
								unionToGen.value = value;
								unionToGen.objectVarNum = objectVarNum;
								unionToGen.graph = graph;
								unionToGen.subject = subject;
								unionToGen.predicate = predicate;
								unionToGen.object = object;
								unionToGen.queuedForGeneration = true;
							}						
						}
						unionTerm = true;
					}
				}
			}
			// Any non-term, non-matching term or term without an object ends the open run just
			// before index i.
			if( !unionTerm && unionToGen.queuedForGeneration) {
				transformForUnion(unionToGen, i);
			}
		}
		
		// Closes a run that reaches the end of the list.
		if ( unionToGen.queuedForGeneration ) {
			transformForUnion(unionToGen, exprs.size());
		}
		// Removal waits until the scan is done so that indices stored in firstIdx stay valid while
		// unions are placed. The first term of each run has already been overwritten by its Union.
		for ( Expr expr : termsToRemove ) {
			exprs.remove(expr);
		}
	}

	private boolean isLinkTerm(Term term) {
		if (LINK_OBJECT_MATCH.matcher(term.getSubject()).matches() &&
			ROW_OBJECT_MATCH.matcher(term.getObject()).matches()) {
			return true;
		}
		return false;
	}

	private void transformForUnion(UnionToGenerate unionToGen, int lastIdx){
		// subList is a view over the block list, but addAll below copies its elements before the
		// first slot is overwritten.
		List<Expr> terms = unionToGen.exprs.subList(unionToGen.firstIdx, lastIdx);
		Union union = transformForUnion(context, terms, unionToGen);
		if( union != null ){
			unionToGen.exprsToRemove.addAll(terms);
			((List) unionToGen.exprs).set(unionToGen.firstIdx, union);
		}
		// The run is cleared even when no union was built, leaving those terms in place.
		unionToGen.queuedForGeneration = false;
	}
	
	/**
	 * Repeats the check made when the run was opened and returns null when it no longer passes.
	 */
	private Union transformForUnion(GenContext genContext, List<Expr> terms, UnionToGenerate unionToGen ){
		if( shouldGenerateBoundArtifactField(genContext, unionToGen.isLinkTerm, unionToGen.var, 
			unionToGen.predicate, unionToGen.subject) ){
			return union(terms, unionToGen );
		}
		return null;
	}
	
	/**
	 * The Union takes its level and optional flag from the first term of the run; both blocks are
	 * built from the same terms.
	 */
	private Union union(List<Expr> terms, UnionToGenerate unionToGen)
	{
		Expr firstExpr = terms.get(0);	
		Union union = new Union(firstExpr.getLevel(), firstExpr.isOptional());
		union.setBlock1(buildUnionBlock(1, terms, unionToGen));
		union.setBlock2(buildUnionBlock(2, terms, unionToGen));
		return union;
	}
	
	// Each block of the union gets its own copy of the terms. Block 1 keeps the
	// terms as they are; block 2 rewrites them onto the bound variable (?B..) and
	// adds an rm:boundArtifact term linking the subject to it.
	private Block buildUnionBlock(int blockNum, List<Expr> exprs, UnionToGenerate unionToGen)
	{
		// For a link run var is the ?R object; for a constant run var is null and objectVarNum is
		// 0.
		String var = unionToGen.var;
		String value = unionToGen.value;
		int objectVarNum = unionToGen.objectVarNum;
		String subject = unionToGen.subject;
		
		Expr firstExpr = exprs.get(0);

		// Examples: var ?R2_fv0 gives ?B2_fv0; with var null and subject ?R1 it gives ?B1.
		String boundVar = var == null ? subject.replace("?R", "?B") : var.replace("?R", "?B");
		// Block 1 names the row variable, for example ?R2 when objectVarNum is 2, while block 2
		// names the bound variable; the Let below binds whichever applies.
		String subjectVar = blockNum == 1 ? new StringBuilder("?R").append(objectVarNum).toString() : boundVar;
		List<Expr> exprs1 = cloneExprs(exprs);
		int numTerms = exprs1.size();
		for ( int i=0 ; i<numTerms ; i++ ) {
			Expr expr = exprs1.get(i);
			if( blockNum == 2 && expr instanceof Term ) {
				Term term = (Term) expr;
				if( unionToGen.isLinkTerm ){
					replaceTermVarsForLink(term, var, objectVarNum, boundVar);
				} else if( unionToGen.value != null ){
					replaceTermVarsForValue(term, value, boundVar);
				} else {
					replaceTermVars(term, var, objectVarNum, boundVar);
				}
			}
		}
		// Generate boundArtifact term when processing the right block
		if (blockNum == 2) {
			Term boundArtifactTerm = new Term(firstExpr.getLevel(), false);
			String object = unionToGen.isLinkTerm ? unionToGen.object : subject; 
			boundArtifactTerm.setTerm(new StringBuilder(String.valueOf(object))
				.append(" ").append("rm:boundArtifact").append(" ")
				.append(boundVar).append(" .").toString());
			// The bound triple goes last for a link run whose object is not ?R1, or for a lone
			// Module or Collection artifact format term; in every other case it is inserted first.
			if( (unionToGen.isLinkTerm && 
				 !object.equals("?R1")) ||
				genBoundLast(exprs) ) {
				exprs1.add(boundArtifactTerm);	
			} else {
				exprs1.add(0, boundArtifactTerm);
			}
		}
		
		// A Let is added only when the context supplies a binding for var; it is appended after
		// all the terms in both blocks.
		String subjectVarBinding = context.getBindingVarForUnionSubjectToRetrieve(var);
		// Bind the subject variable to retrieve, in either block
		if (subjectVarBinding != null)
		{
			Let let = new Let(firstExpr.getLevel(), false);
			let.setVar1(subjectVarBinding);
			let.setVar2(subjectVar);
			((List) exprs1).add(let);
		}
		Block block = new Block(firstExpr.getLevel(), firstExpr.isOptional());
		block.setExprs(exprs1);
		return block;
	}
	// True for a single artifact format term whose object is a Module or Collection type
	private boolean genBoundLast(List<Expr> exprs){
		// Any run with more than one expression keeps the bound triple at the front.
		if( exprs.size() != 1 ){
			return false;
		}
		Expr expr = exprs.get(0);
		if( !(expr instanceof Term) ){
			return false;
		}
		Term term = (Term) expr;
		String predicate = term.getPredicate();
		if( !predicate.equals(ARTIFACT_FORMAT_PREDICATE) ){
			return false;
		}
		String object = term.getObject();
		if( !object.endsWith("#Module>") && !object.endsWith("#Collection>") ){
			return false;
		}
		return true;
	}
	
	private List<Expr> cloneExprs(List<Expr> exprs){
		List<Expr> clonedList = new ArrayList<Expr>(exprs.size());
		for( Expr expr : exprs ){
			clonedList.add(expr.clone());
		}
		return clonedList;
	}
	
	/**
	 * Keeps graph, subject and predicate and turns every ?R in the object into ?B, so ?L1 p ?R2
	 * becomes ?L1 p ?B2.
	 */
	private void replaceTermVarsForLink(Term term, String var, int varNum, String boundVar){
		String graph = term.getGraph();
		String subject = term.getSubject();
		String predicate = term.getPredicate();
		String object = term.getObject();
		
		// Point the object at the bound variables instead of the row variables
		object = object.replace("?R", "?B");
		
		String generatedTerm = new StringBuilder(graph == null ? "" : new StringBuilder(graph).append(" ").toString())
		.append(subject).append(" ")
		.append(predicate).append(" ")
		.append(object)
		.append(".").toString();
		term.setTerm(generatedTerm);
	}
	
	/**
	 * Only the term whose object equals the run's constant moves to the bound subject. For
	 * example, ?R1 p <ns#Module> becomes ?B1 p <ns#Module>, and other terms in the run are left
	 * unchanged.
	 */
	private void replaceTermVarsForValue(Term term, String value, String boundVar){
		String graph = term.getGraph();
		String predicate = term.getPredicate();
		String object = term.getObject();
		if( object.equals(value) ){
			String subject = boundVar;
			String generatedTerm = new StringBuilder(graph == null ? "" : new StringBuilder(graph).append(" ").toString())
				.append(subject).append(" ")
				.append(predicate).append(" ")
				.append(object)
				.append(".").toString();
			term.setTerm(generatedTerm);
		}
	}	
		
	/**
	 * The rebuilt term always has boundVar as its subject. Inside the object, var itself is
	 * protected from the rewrites, and any ?B forms of the _v, _uv, _fv, _fvv and _type_ variables
	 * are switched back to ?R.
	 */
	private void replaceTermVars(Term term, String var, int varNum, String boundVar){
		String graph = term.getGraph();
		String subject = term.getSubject();
		String predicate = term.getPredicate();
		String object = term.getObject();
		
		// Protect the var itself with a placeholder, then rewrite the subject
		// and restore the ?R prefix on the value and type variables
		String varPlaceHolder = "!@@@VAR@@@!";		
		object = object.replace(var, varPlaceHolder);
		object = object.replace(subject, boundVar);
		object = object.replace(new StringBuilder("?B").append(varNum).append("_v").toString(), 
							   new StringBuilder("?R").append(varNum).append("_v").toString());
		object = object.replace(new StringBuilder("?B").append(varNum).append("_uv").toString(), 
				   new StringBuilder("?R").append(varNum).append("_uv").toString());
		object = object.replace(new StringBuilder("?B").append(varNum).append("_fv").toString(), 
				   new StringBuilder("?R").append(varNum).append("_fv").toString());
		object = object.replace(new StringBuilder("?B").append(varNum).append("_fvv").toString(), 
				   new StringBuilder("?R").append(varNum).append("_fvv").toString());
		object = object.replace(new StringBuilder("?B").append(varNum).append("_type_").toString(), 
		   new StringBuilder("?R").append(varNum).append("_type_").toString());
		
		object = object.replace("^\\s*@graph:(\\d+)", "^\\s*@graph:999999$1");
		// Only a bare ?R<n> moves to the bound variable: with varNum 2, ?R2 followed by a space is
		// replaced, but ?R2_v0 is not, because the underscore is a word character.
		object = object.replaceAll(Pattern.quote(new StringBuilder("?R").append(varNum).toString()) + "(?!\\w)",
				Matcher.quoteReplacement(boundVar));
		object = object.replace(varPlaceHolder, var);
		String generatedTerm = new StringBuilder(graph == null ? "" : new StringBuilder(graph).append(" ").toString())
				.append(boundVar).append(" ")
				.append(predicate).append(" ")
				.append(object)
				.append(".").toString();
		term.setTerm(generatedTerm);
	}
	
	/**
	 * The checks run in this order: a ?B1 subject, then the extrinsic-property check, then the
	 * link-term rule, then the property exclusions.
	 */
	private boolean shouldGenerateBoundArtifactField(GenContext genContext, boolean isLinkTerm, String varName, String property, String subject){
		
		// Never generate a rm:boundArtifact on the ?B1 subject
		if ("?B1".equals(subject))
			return false;
		
		// When extrinsic reuse is off, any extrinsic property blocks the union. The field is
		// looked up through var when there is one. Otherwise a row R1 field is built from the
		// property, wrapped back in angle brackets.
		if( !genContext.isExtrinsicReuseEnabled() ){
			if( varName != null ){
				if( !varName.startsWith("?") ){
					varName = new StringBuilder("?").append(varName).toString();
				}
				FieldValue fieldValue = genContext.getFieldForVar(varName);
				if( propertyClassification.isExtrinsic(genContext, fieldValue) ){
					return false;
				}
			} else {
				FieldValue fv = new FieldValue();
				fv.setObject("R1");
				fv.setField(new StringBuilder("<").append(property).append(">").toString());
				if( propertyClassification.isExtrinsic(genContext, fv) ){
					return false;
				}
			}
		}
		
		// A link term skips the property exclusions; it qualifies exactly when extrinsic reuse is
		// enabled.
		if( isLinkTerm ){
			return genContext.isExtrinsicReuseEnabled();
		}
		
		// These exclusions compare the property in URI form, which is why the matching branches in
		// optimise normalise the predicate first.
		boolean dontGenerate = !genContext.isReuseEnabled() ||
				propertyClassification.isBindingOnlyProperty(property) ||
				propertyClassification.isReuseOnlyProperty(property) ||
				propertyClassification.isCommonBindingAndReuseProperty(property) ||
				propertyClassification.isDerivedAggregateProperty(property) ||
				RDF.subject.getURI().equals(property) ||
				RDF.predicate.getURI().equals(property) ||
				RDF.object.getURI().equals(property) ||
				JFSFoundationVocabulary.resourceContext.getURI().equals(property) || 
				OWL.sameAs.getURI().equals(property) ||
				property.contains("withoutDenorm") ||
				"https://control".equals(property);
		return !dontGenerate;
	}
	
	/**
	 * Turns a predicate into bare URI form. An angle-bracketed predicate has its first and last
	 * characters stripped, so <ns#p> becomes ns#p; any other form goes through ViewNs.toUrlForm.
	 */
	private String normalisePredicate(String predicate){
		if( predicate == null ){
			return null;
		}
		predicate = predicate.trim();
		if( predicate.startsWith("<") ){
			predicate = predicate.substring(1, predicate.length()-1);
		} else {
			predicate = ViewNs.toUrlForm(predicate);
		}
		return predicate;
	}
}
