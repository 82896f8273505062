/*
 * Rewrites generated SPARQL text by finding lines that hold placeholder control triples or special
 * pseudo-predicates and replacing each with real SPARQL. A static map pairs each multiline regex
 * with a Replacement, which is either fixed text or a ProgrammaticReplacement that builds text
 * from the GenContext, the type model and the match groups. postProcess runs every entry over the
 * whole query string, passes each match to its Replacement and splices the result in with
 * appendReplacement, then sweeps once more if anything matched. Helper methods build the shared
 * fragments: the context's top block, a review restriction and a resolved-state filter, escaping
 * any outside values they embed.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.rrs.views.OslcViewExecutionRequest;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Block;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.Param;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks for substitution expressions in the CONTROL variables of the
 * native SPASQL and replaces them with native SPARQL.
 */
public class SubstitutePostProcessor {

	/**
	 * Shared by all instances, filled once in the static initializer and only read afterwards;
	 * every pattern uses MULTILINE so ^ and $ anchor at each line of the query, and entries are
	 * visited in HashMap order, not the order they are put here, so no rule may rely on another
	 * having run earlier in the same pass.
	 */
	private static Map<Pattern,Replacement> subMap = new HashMap<Pattern,Replacement>();
	
	static {
		// Because . does not match a newline, the leading and trailing .* take exactly the one
		// line holding the blockStart control triple, and that whole line becomes an opening
		// brace.
		subMap.put(Pattern.compile("^.* <https://control> \"blockStart\".*$", Pattern.MULTILINE),
				   new StringReplacement("{"));
		
		// Same as blockStart, but the whole line holding the blockEnd control triple becomes a
		// closing brace.
		subMap.put(Pattern.compile("^.* <https://control> \"blockEnd\".*$", Pattern.MULTILINE),
				   new StringReplacement("}"));
		
		// look for unindexed tags
		subMap.put(Pattern.compile("^(\\s*)(\\?[^\\s]+ rrmNav:tag (\\?[^\\s\\.]+)\\s*\\.?)$", Pattern.MULTILINE),
				   new ProgrammaticReplacement() {
					// Group 1 is the indentation, group 2 the full tag triple and group 3 the tag
					// variable; the triple is kept and followed by a UNION that admits the tag
					// only if its scope is public, or private and created by the current user, all
					// at the original indentation.
					@Override
					public String getReplacement(
							GenContext context,
							IViewExecutionTypeModel typeModel,
							Matcher matcher) {
						String space = matcher.group(1);
						String tagTerm = matcher.group(2);
						String subVar = matcher.group(3);
						
						// Runtime exceptions are rethrown unchanged and any checked exception from
						// the service lookup is wrapped, since getReplacement declares none.
						try {
							IProjectAreaService projectAreaService = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
							String currentUser = projectAreaService.getCurrentUser();
							
							return space + tagTerm + "\n" + 
								   space + "{\n" +
								   space + "  " + subVar + " rrmNav:scope \"public\" .\n" +
								   space + "} UNION {\n" +
								   space + "  " + subVar + " rrmNav:scope \"private\" .\n" +
								   space + "  " + subVar + " dcterms:creator <" + currentUser + "> .\n" +
								   space + "}\n";
						} catch (RuntimeException re) {
							throw re;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
		});
		
		
		// add a LET for filters that treats the column var as a literal
		subMap.put(Pattern.compile("^(\\s*)(FILTER \\(regex\\(str\\(\\?)([^\\)]+)(\\),.*\\) \\.\\s*)$", Pattern.MULTILINE),
				   new StringReplacement("$1LET (?$3_re := ?$3) .\n$1$2$3_re$4"));
		
		
		// replace binding expressions
		subMap.put(Pattern.compile("(\\?[^\\s]+)\\s+rm:binding\\;rm:module\\s+([^\\s]+)\\s*\\.?$", Pattern.MULTILINE),
				   new ProgrammaticReplacement() {

					// Turns "?X rm:binding;rm:module M" into two triples through a fresh variable
					// ?V from the context's VarGen, ?V rm:boundArtifact ?X and ?V rm:module M, so
					// each match gets its own binding node.
					@Override
					public String getReplacement(
							GenContext context,
							IViewExecutionTypeModel typeModel,
							Matcher matcher) {
						
						VarGen varGen = context.getVarGen();
						
						String var = "?" + varGen.genVar("binding");
						String subjVar = matcher.group(1);
						String obj = matcher.group(2);
						
						return var + " rm:boundArtifact " + subjVar + " .\n" +
						       "  " + var + " rm:module " + obj + ".";
					}
		});
		
		// convert from suspectEntry relationship to target relationship
		subMap.put(Pattern.compile("^\\s*(\\?[^\\s]+)\\s+suspect:suspectEntry\\s+(\\?[^\\s\\.]+)\\s*\\.?\\s*$", Pattern.MULTILINE),
				   new StringReplacement("$2 suspect:target $1 ."));
		
		
		// reuse count
		subMap.put(Pattern.compile("^\\s*\\?R1 rm:reuseCount (\\?R1_v\\d+)\\s*\\.?\\s*$", Pattern.MULTILINE),
				   new ProgrammaticReplacement()  {
					// Replaces the reuse-count pseudo-triple with a grouped subquery that counts,
					// per ?R1, the ?b bindings sharing its bound artifact, binding the count to
					// the matched ?R1_vN variable.
					@Override
					public String getReplacement(
							GenContext context,
							IViewExecutionTypeModel typeModel,
							Matcher matcher) {
						
						// May be null when the query has no variable for the R1 binding field; the
						// rename below is then skipped.
						String bindingVar = context.getVarForField("R1.<http://www.ibm.com/xmlns/rdm/rdf/binding>");
						
						// With a module constraint the top block is inlined so the count sees the
						// same joins and filters, and the binding variable is renamed to ?b by
						// plain text replacement of every occurrence.
						if (context.isModuleConstrained()) {
							String topBlock = genTopBlock(context);
							
							if (bindingVar != null) {
								// use placeholder var for the binding on the SELECT form
								topBlock = topBlock.replace(bindingVar, "?b");
							}
	
							return "  {\n" +
								   "    SELECT ?R1 (count(?b) as " + matcher.group(1) + ")\n" +
								   "    {\n" +
								   topBlock +
								   "      ?R1 rm:boundArtifact ?R1b .\n" +
								   "      ?b rm:boundArtifact ?R1b .\n" +             
								   "    }\n" +
								   "    GROUP BY ?R1\n" +
								   "  }";
						} else {
							// Without a module constraint, ?b is any binding whose bound artifact
							// is ?R1 itself, narrowed by the component fragment from
							// SparqlRqlVisitor.
							return "  {\n" +
									   "    SELECT ?R1 (count(?b) as " + matcher.group(1) + ")\n" +
									   "    {\n" +
									   "      ?b rm:boundArtifact ?R1 .\n" +
									   SparqlRqlVisitor.genComponentFragment(context, false) +
									   "    }\n" +
									   "    GROUP BY ?R1\n" +
									   "  }";
						}
					}
			});
		
		
		// link count
		subMap.put(Pattern.compile("^\\s*\\?R1 (rm:linkCount.*|<http://www.ibm.com/xmlns/rdm/rdf/linkCount.*>) (\\?R1_v\\d+)\\s*\\.?\\s*$", Pattern.MULTILINE),
				   new ProgrammaticReplacement() {
					// Replaces the link-count pseudo-triple with a subquery counting rm:Link
					// resources whose subject or object is ?R1, grouped by ?R1 and bound to group
					// 2, the ?R1_vN variable.
					@Override
					public String getReplacement(
							GenContext context,
							IViewExecutionTypeModel typeModel,
							Matcher matcher) {
						
						// Reads name=value pairs after a '?' in the predicate text; a plain
						// rm:linkCount gives an empty map.
						Map<String, String> props = parsePredicate(matcher.group(1));

						// Any predicate parameter is rejected with a RuntimeException.
						if (props.size() > 0) {
							throw new RuntimeException("Column properties are not yet supported");
						}
						
						String type = props.get("type");
						String dir = props.get("dir");
						String var = matcher.group(2);
								
						String predSparql = "";
						String sameAsSparql = "";
						// For a given type, a well-known attribute is matched through ?sa with an
						// owl:sameAs to the type IRI, while any other attribute compares the
						// link's rdf:predicate to the IRI directly.
						if (type != null) {
							FieldValue linkField = new FieldValue("R1.<" + type + ">");
							AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(linkField, context);

							if (ad.isWellKnown()) {
								predSparql = "        ?l rdf:predicate ?sa .\n"; 		
								sameAsSparql = "      ?sa owl:sameAs <" + type + ">\n";  
							} else {
								predSparql = "        ?l rdf:predicate <" + type + ">\n"; 	
							}
						}
						
						// Direction picks which end of the link ?R1 must be: null allows subject
						// or object, "out" only subject, "in" only object, compared
						// case-insensitively; any other value adds no filter.
						String dirSparql = (dir == null ? "      FILTER (?so = rdf:subject || ?so = rdf:object)\n" : "") +
								           ("out".equalsIgnoreCase(dir) ? "      FILTER (?so = rdf:subject)\n" : "") + 
								           ("in".equalsIgnoreCase(dir) ? "      FILTER (?so = rdf:object)\n" : "");
						
						// In the reuse case, links are counted both on the artifact itself
						// and on its bound artifact, as a UNION of two GRAPH clauses
						if (context.isModuleConstrained() && context.isExtrinsicReuseEnabled()) {
							// Both branches bind ?l, so count(?l) per ?R1 adds links found on the
							// artifact and on its bound artifact.
							return "  {\n" +
									   "    SELECT ?R1 (count(?l) as " + var + ")\n" + 
									   "    {\n" +
									   genTopBlock(context) +
									   "      {\n" +
									   "        GRAPH ?g {\n" + 
									   "          ?l ?so ?R1 .\n" +
									   "          ?l rdf:type rm:Link .\n" + 
									   predSparql + 
									   "        }\n" +
									   "      } UNION {\n" +  
									   "          ?R1 rm:boundArtifact ?B1 .\n" +
									   "        GRAPH ?g2 {\n" +
									   "          ?l ?so ?B1 .\n" + 
									   "          ?l rdf:type rm:Link .\n" +
									   predSparql +
									   "        }\n" +									   
									   "      }\n" +
									   sameAsSparql + 
									   dirSparql +
									   "    }\n" +
									   "    GROUP BY ?R1\n" +
									   "  }";
						}
						// Normal non-reuse case
						else {
							return "  {\n" +
								   "    SELECT ?R1 (count(?l) as " + var + ")\n" + 
								   "    {\n" +
								   genTopBlock(context) +
								   "      GRAPH ?g {\n" + 
								   "        ?l ?so ?R1 .\n" +
								   "        ?l rdf:type rm:Link .\n" + 
								   predSparql + 
								   "      }\n" + 
									   sameAsSparql + 
									   dirSparql +
								   "    }\n" +
								   "    GROUP BY ?R1\n" +
								   "  }";
						}
						
					}
		});
		
		// check to see if COUNT pattern appears in the tag count expression and if so generate the counted property
		subMap.put(Pattern.compile("^\\s*\\?R1 rm:tagCount (\\?R1_v1)\\s*\\.?\\s*$", Pattern.MULTILINE),
				   new ProgrammaticReplacement() {

					// Only the exact variable ?R1_v1 is matched; the count applies the same
					// public-or-own-private tag scope as the unindexed-tag rule, and in the reuse
					// case repeats it for tags on the bound artifact.
					@Override
					public String getReplacement(
							GenContext context,
							IViewExecutionTypeModel typeModel,
							Matcher matcher) {	
						try {
							IProjectAreaService projectAreaService = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
							String currentUser = projectAreaService.getCurrentUser();
							
							// In the reuse case, tags are counted both on the artifact itself
							// and on its bound artifact
							if (context.isModuleConstrained() && context.isExtrinsicReuseEnabled()) {
								return "  {\n" +
									   "    SELECT ?R1 (count(?t) as " + matcher.group(1) + ")\n" + 
									   "    {\n" +
									   genTopBlock(context) +
									   "      {\n" +
									   "        ?R1 <http://com.ibm.rdm/navigation#tag> ?t .\n" + 
									   "        {\n" +
									   "          ?t rrmNav:scope \"public\" .\n" +
									   "        } UNION {\n" +
									   "          ?t rrmNav:scope \"private\" .\n" +
									   "          ?t dcterms:creator <" + currentUser + "> .\n" +
									   "        }\n" +
									   "      } UNION {\n" +  
									   "        ?R1 rm:boundArtifact ?B1 .\n" +
									   "        ?B1 <http://com.ibm.rdm/navigation#tag> ?t .\n"+
									   "        {\n" +
									   "          ?t rrmNav:scope \"public\" .\n" +
									   "        } UNION {\n" +
									   "          ?t rrmNav:scope \"private\" .\n" +
									   "          ?t dcterms:creator <" + currentUser + "> .\n" +
									   "        }\n" +
									   "      }\n" +
									   "    }\n" +
									   "    GROUP BY ?R1\n" +
									   "  }";
							} else {
								return "  {\n" +
									   "    SELECT ?R1 (count(?t) as " + matcher.group(1) + ")\n" + 
									   "    {\n" +
									   genTopBlock(context) +
									   "      ?R1 <http://com.ibm.rdm/navigation#tag> ?t .\n" + 
									   "      {\n" +
									   "        ?t rrmNav:scope \"public\" .\n" +
									   "      } UNION {\n" +
									   "        ?t rrmNav:scope \"private\" .\n" +
									   "        ?t dcterms:creator <" + currentUser + "> .\n" +
									   "      }\n" +
									   "    }\n" +
									   "    GROUP BY ?R1\n" +
									   "  }";
							}
						} catch (RuntimeException re) {
							throw re;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
		});

		// comment count & resolved/unresolved comment count
		subMap.put(Pattern.compile("^\\s*\\?R1 (rm:(commentCount|resolvedCommentCount|unresolvedCommentCount).*|<http://www.ibm.com/xmlns/rdm/rdf/(commentCount|resolvedCommentCount|unresolvedCommentCount).*>) (\\?R1_v\\d+)\\s*\\.?\\s*$", Pattern.MULTILINE),
				  new ProgrammaticReplacement() {
				  	// Handles plain, resolved and unresolved comment counts in either rm: or
				  	// full-IRI spelling, counting comments whose resourceUri is ?R1 (or, with
				  	// reuse, its bound artifact).
				  	@Override
				  	public String getReplacement(
				  			GenContext context,
				  			IViewExecutionTypeModel typeModel,
				  			Matcher matcher) {
				  		
				  		// Converting to prefix form lets one startsWith test cover both spellings:
				  		// rm:resolved gives true, rm:unresolved gives false, and plain
				  		// commentCount leaves null so no resolved filter is added.
				  		String pred = ViewNs.toPrefixForm(matcher.group(1));
				  		Boolean isResolved = null;
				  		if (pred.startsWith("rm:resolved")) {
				  			isResolved = true;
				  		} else if (pred.startsWith("rm:unresolved")) {
				  			isResolved = false;
				  		}
				  		
						// Groups 2 and 3 are the inner name alternations, so the target variable
						// is group 4.
						String var = matcher.group(4);
						
						if (context.isModuleConstrained() && context.isExtrinsicReuseEnabled()) {
							return "  {\n" +
								   "    SELECT ?R1 (count(?c) as " + var + ")\n" +
								   "    {\n" + 
								   genTopBlock(context) +
								   "      {\n" +
								   "        ?c <http://com.ibm.rdm.comments#resourceUri> ?R1 .\n" +
								   "      } UNION {\n" +
								   "        ?R1 rm:boundArtifact ?B1 .\n" +
								   "        ?c <http://com.ibm.rdm.comments#resourceUri> ?B1 .\n" +
								   "      }\n" +
								   genReviewRestriction(context) +
								   genIsResolvedSparql(isResolved) +
								   "    }\n" +
								   "    GROUP BY ?R1\n" +
								   "  }";
						} else {
							return "  {\n" +
								   "    SELECT ?R1 (count(?c) as " + var + ")\n" +
								   "    {\n" + 
								   genTopBlock(context) +
								   "      ?c <http://com.ibm.rdm.comments#resourceUri> ?R1 .\n" +
								   genReviewRestriction(context) +
								   genIsResolvedSparql(isResolved) +
								   "    }\n" +
								   "    GROUP BY ?R1\n" +
								   "  }";
						}
					}
		});
		
		// recent comment count & resolved/unresolved comment count
		subMap.put(Pattern.compile("^\\s*\\?R1 (rm:recent(CommentCount|ResolvedCommentCount|UnresolvedCommentCount).*|<http://www.ibm.com/xmlns/rdm/rdf/recent(CommentCount|ResolvedCommentCount|UnresolvedCommentCount).*>) (\\?R1_v\\d+)\\s*\\.?\\s*$", Pattern.MULTILINE),
				  new ProgrammaticReplacement() {
				  	// Like the comment counts, but only comments whose dcterms:modified is on or
				  	// after a cutoff are counted.
				  	@Override
				  	public String getReplacement(
				  			GenContext context,
				  			IViewExecutionTypeModel typeModel,
				  			Matcher matcher) {
				  		
				  		String pred = ViewNs.toPrefixForm(matcher.group(1));
				  		Boolean isResolved = null;
				  		// Prefix test as for comment counts: rm:recentResolved gives true,
				  		// rm:recentUnresolved false, and rm:recentCommentCount null.
				  		if (pred.startsWith("rm:recentResolved")) {
				  			isResolved = true;
				  		} else if (pred.startsWith("rm:recentUnresolved")) {
				  			isResolved = false;
				  		}
				  		
						String var = matcher.group(4);
						
						// Cutoff is the current time minus the configured number of days; with a
						// setting of 7, only comments modified in the last seven days count.
						Calendar minCommentDateCal = Calendar.getInstance();
						minCommentDateCal.add(Calendar.DATE, -Config.getInstance().getRDMRecentCommentsQueryModifiedSinceDuaration()); 
						// Formatted as a typed xsd:dateTime literal so the FILTER compares dates
						// rather than strings.
						String minCommentDateStr = "\"" + Formatter.toXsdString(minCommentDateCal.getTime()) + "\"^^xsd:dateTime";
						
						// In the reuse case the date FILTER is repeated inside each UNION branch
						// so it applies to comments on the artifact and on its bound artifact
						// alike.
						if (context.isModuleConstrained() && context.isExtrinsicReuseEnabled()) {
							return "  {\n" +
								   "    SELECT ?R1 (count(?c) as " + var + ")\n" +
								   "    {\n" + 
								   genTopBlock(context) +
								   "      {\n" +
								   "        GRAPH ?gc {\n" +
								   "          ?c <http://com.ibm.rdm.comments#resourceUri> ?R1 .\n" +
								   "          ?c dcterms:modified ?modified .\n" +
								   "        }\n" +
								   "        FILTER (?modified >= " + minCommentDateStr + ")\n" +
								   "      } UNION {\n" +
								   "        ?R1 rm:boundArtifact ?B1 .\n" +
								   "        GRAPH ?gc2 {\n" +
								   "          ?c <http://com.ibm.rdm.comments#resourceUri> ?B1 .\n" +
								   "          ?c dcterms:modified ?modified .\n" +
								   "        }\n" +
								   "        FILTER (?modified >= " + minCommentDateStr + ")\n" +
								   "      }\n" +
								   genReviewRestriction(context) +
								   genIsResolvedSparql(isResolved) +
								   "    }\n" +
								   "    GROUP BY ?R1\n" +
								   "  }";
						} else {
							return "  {\n" +
								   "    SELECT ?R1 (count(?c) as " + var + ")\n" +
								   "    {\n" +
								   genTopBlock(context) +
								   "      GRAPH ?gc {\n" +
								   "        ?c <http://com.ibm.rdm.comments#resourceUri> ?R1 .\n" +
								   "        ?c dcterms:modified ?modified .\n" +
								   "      }\n" +
								   "      FILTER (?modified >= " + minCommentDateStr + ")\n" +
								   genReviewRestriction(context) +
								   genIsResolvedSparql(isResolved) +
								   "    }\n" +
								   "    GROUP BY ?R1\n" +
								   "  }";
						}
					}
		});
		
		
		// mostRecentComment
		subMap.put(Pattern.compile("^\\s*\\?R1 (rm:mostRecent(Resolved|Unresolved|)Comment|<http://www.ibm.com/xmlns/rdm/rdf/mostRecent(Resolved|Unresolved|)Comment>) (\\?R1_v\\d+)\\s*\\.?\\s*$", Pattern.MULTILINE),
				  new ProgrammaticReplacement() {
				  	// The inner alternations allow an empty word, so plain mostRecentComment
				  	// matches too and leaves isResolved null.
				  	@Override
				  	public String getReplacement(
				  			GenContext context,
				  			IViewExecutionTypeModel typeModel,
				  			Matcher matcher) {
				  		
				  		
				  		String pred = ViewNs.toPrefixForm(matcher.group(1));
				  		Boolean isResolved = null;
				  		if (pred.startsWith("rm:mostRecentResolved")) {
				  			isResolved = true;
				  		} else if (pred.startsWith("rm:mostRecentUnresolved")) {
				  			isResolved = false;
				  		}
				  		
						// Groups 2 and 3 are the inner alternations, so the variable to bind is
						// group 4.
						String var = matcher.group(4);
						
						if (context.isModuleConstrained() && context.isExtrinsicReuseEnabled()) {							
							// The first subquery takes the latest modified date as
							// ?mostRecentCommentDate; the second binds each comment to the target
							// variable with its own date, and the FILTER keeps only comments whose
							// date equals that latest value, so equal dates yield more than one
							// row.
							return "  {\n" +
								   "    SELECT ?R1 (max(?d) as ?mostRecentCommentDate)\n" +
								   "    {\n" +
								   genTopBlock(context) +
								   "      {\n" +
								   "        ?c <http://com.ibm.rdm.comments#resourceUri> ?R1 .\n" +
								   "      } UNION {\n" +
								   "        ?R1 rm:boundArtifact ?B1 .\n" +
								   "        ?c <http://com.ibm.rdm.comments#resourceUri> ?B1 .\n" +
								   "      }\n" +
								   "      GRAPH ?gc {\n" +
								   "        ?c dcterms:modified ?d .\n" +
								   genReviewRestriction(context) +
								   genIsResolvedSparql(isResolved) +
								   "      }\n" +
								   "    }\n" +
								   "    GROUP BY ?R1\n" +
								   "  }\n" +
								   "  {\n" +
								   "    SELECT (?c as " + var + ") ?mostRecentCommentDate2 WHERE {\n" +
								   "      GRAPH ?g {\n" +
								   "        ?c <http://com.ibm.rdm.comments#resourceUri> ?R1 .\n" +
								   "        ?c dcterms:modified ?mostRecentCommentDate2 .\n" +
								   "      }\n" +
								   "    }\n" +
								   "  }\n" +
								   "  FILTER (?mostRecentCommentDate2 = ?mostRecentCommentDate)\n";
						} else {
							return "  {\n" +
								   "    SELECT ?R1 (max(?d) as ?mostRecentCommentDate)\n" +
								   "    {\n" +
								   genTopBlock(context) +
								   "      GRAPH ?gc {\n" +
								   "        ?c <http://com.ibm.rdm.comments#resourceUri> ?R1 .\n" +
								   genReviewRestriction(context) +
								   genIsResolvedSparql(isResolved) +
								   "        ?c dcterms:modified ?d .\n" +
								   "      }\n" +
								   "    }\n" +
								   "    GROUP BY ?R1\n" +
								   "  }" +
								   "  {\n" +
								   "    SELECT (?c as " + var + ") ?mostRecentCommentDate2 WHERE {\n" +
								   "      GRAPH ?g {\n" +
								   "        ?c <http://com.ibm.rdm.comments#resourceUri> ?R1 .\n" +
								   "        ?c dcterms:modified ?mostRecentCommentDate2 .\n" +
								   "      }\n" +
								   "    }\n" +
								   "  }\n" +
								   "  FILTER (?mostRecentCommentDate2 = ?mostRecentCommentDate)\n";
						}
					}
		});
		
		
		// For OSLC requests, widen the rdf:type rm:Artifact type constraint so that
		// views with rrmNav:scope = modulePublic that belong to a module are also found
		subMap.put(Pattern.compile("^\\s*\\?R1 rdf:type rm:Artifact(?! \\.\\s*\\} UNION \\{\\s*\\?R1 rrmNav:scope \"modulePublic\" \\.)\\s*\\.?\\s*$", Pattern.MULTILINE),
				new ProgrammaticReplacement() {
					// The negative lookahead skips a type triple already followed by the
					// modulePublic UNION, so the second pass of postProcess does not wrap the
					// rewritten text again.
					@Override
					public String getReplacement(
							GenContext context,
							IViewExecutionTypeModel typeModel,
							Matcher matcher) {
						// Only OSLC execution requests are widened; for any other request the
						// matched text is returned so the line is kept as it was.
						if (OslcViewExecutionRequest.isOslcExecutionRequest(context.getHttpContext().getRestParams())) {
							
							
							VarGen varGen = context.getVarGen();
							
							StringBuilder artifactSparql = new StringBuilder();
							
							// A fresh variable per replacement keeps the module of one widened
							// triple from being joined with another.
							String assocModule1Var = varGen.genVar("v");
							artifactSparql.append("  {\n");
							artifactSparql.append("    ?R1 rdf:type rm:Artifact .\n");
							artifactSparql.append("  } UNION {\n");
							artifactSparql.append("    ?R1 rrmNav:scope \"modulePublic\" .\n");
							artifactSparql.append("    ?R1 rdf:type rm:View .\n");
							artifactSparql.append("    ?R1 rm:module ?" + assocModule1Var + " .\n");
							artifactSparql.append("  }\n");		
							
							return artifactSparql.toString();
						}
						else {
							return matcher.group();
						}
				}
			});
	}
	
	
	// Extracts the "top block" (joins and filters) from the context
	// and returns text SPARQL representing the block, escaped for use
	// as a regex replacement
	private static String genTopBlock(GenContext context) {
		// Returns an empty string when the context has no top block or the block holds no
		// expressions, so callers can concatenate the result unconditionally.
		Block topBlock = context.getTopBlock();
		if (topBlock != null && topBlock.getExprs().size() != 0) {
			return Matcher.quoteReplacement(topBlock.toString());
		} else {
			return "";
		}
	}

	/**
	 * Builds the resolved-state restriction on ?c: null adds nothing, true requires the isResolved
	 * value "true", and false requires an isResolved triple whose value is empty or "false".
	 */
	private static String genIsResolvedSparql(Boolean resolved) {
		if (resolved == null) {
			return "";
		}
		
		if (resolved) {
			return "        ?c <http://com.ibm.rdm.comments#isResolved> \"true\" .\n";	
		} else {
			return "        ?c <http://com.ibm.rdm.comments#isResolved> ?isResolved .\n" +
			       "        FILTER (?isResolved = \"\" || ?isResolved = \"false\")\n";
		}
	}
	
	/**
	 * Without an artifactReviewUri parameter no restriction is added; otherwise the comment must
	 * carry a reviewId equal to that URI.
	 */
	private static String genReviewRestriction(GenContext genContext) {
		Param paramArtifactReviewUri = genContext.getParam("artifactReviewUri");
		if (paramArtifactReviewUri == null) {
			return "";
		}
		
		String artifactReviewUri = paramArtifactReviewUri.getValueAsString();
		
		return 
			"        ?c <http://com.ibm.rdm.comments#reviewId> ?reviewId .\n" +
			"        ?c <http://com.ibm.rdm.comments#reviewId> <" + toIriRefContent(artifactReviewUri) + "> .\n";
	}

	// Percent-encodes the characters that may not appear inside a SPARQL IRIREF
	// and escapes the result for use as a regex replacement
	private static String toIriRefContent(String uri) {
		// Each character from 0x00 to 0x20 or in the listed punctuation becomes '%' plus two hex
		// digits, so "a b<c" becomes "a%20b%3Cc"; every other character, including non-ASCII, is
		// copied as is.
		StringBuilder sb = new StringBuilder(uri.length());
		for (char ch : uri.toCharArray()) {
			if (ch <= 0x20 || "<>\"{}|^`\\".indexOf(ch) >= 0) {
				sb.append('%').append(String.format("%02X", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		// Backslash is already percent-encoded here, so quoteReplacement only has '$' left to
		// escape.
		return Matcher.quoteReplacement(sb.toString());
	}

	/**
	 * Each entry rewrites the whole string in turn, so later entries in a pass see the output of
	 * earlier ones; a second pass runs only if the first matched anything, and the method returns
	 * after two passes at most.
	 */
	public String postProcess(GenContext genContext, IViewExecutionTypeModel typeModel, String sparql) {
		// Run at most two passes so that substitutions depending on earlier ones
		// can apply; stop early once a pass changes nothing.
		for (int i = 0; i < 2; i++) {
			boolean applied = false;

			for (Map.Entry<Pattern,Replacement> entry : subMap.entrySet()) {
				Pattern pattern = entry.getKey();
				Replacement repl = entry.getValue();
	
				// appendReplacement and appendTail take a StringBuffer here, and a fresh buffer is
				// needed for each pattern because its output becomes the input of the next.
				StringBuffer sb = new StringBuffer();
				Matcher m = pattern.matcher(sparql);
				
				// replace all the occurrences of the pattern in the 
				// native SPARQL with the SPARQL-ified replacement text
				while (m.find()) {
					// The returned text is read by appendReplacement, where $n means a match
					// group; this is how fixed replacements such as "$2 suspect:target $1 ."
					// reorder "?R1 suspect:suspectEntry ?s ." into "?s suspect:target ?R1 .".
					String sub = repl.getReplacement(genContext, typeModel, m);
					m.appendReplacement(sb, sub);
					applied = true;
				}
				// Copies the text after the last match; with no match it copies the whole string,
				// leaving it unchanged.
				m.appendTail(sb);
				sparql = sb.toString();
			}
			
			// No pattern matched in this pass, so another pass would change nothing.
			if (!applied) {
				break;
			}
		}
		
		return sparql;
	}
	
	
	/**
	 * Fixed replacement text that ignores the context and type model; it may hold $n group
	 * references, which appendReplacement expands from the current match.
	 */
	private static class StringReplacement extends Replacement {
		private final String replacement;
		
		public StringReplacement(String replacement) {
			this.replacement = replacement;
		}
		
		@Override
		public String getReplacement(GenContext genContext, IViewExecutionTypeModel typeModel, Matcher m) {
			return replacement;
		}
	}
	
	/**
	 * Contract for every map value: given the current match, return text for appendReplacement, so
	 * any literal '$' or '\' from outside data must already be escaped.
	 */
	abstract static class Replacement {
		public abstract String getReplacement(GenContext genContext, IViewExecutionTypeModel typeModel, Matcher m);
	}
	
	/**
	 * Base for replacements that compute their text from the context and match; it adds parsing of
	 * parameters appended to a predicate.
	 */
	abstract static class ProgrammaticReplacement extends Replacement {
		/**
		 * Splits the text after the first '?' on '&' and each part on '='; for example
		 * "rm:linkCount?type=T&dir=out" gives type=T and dir=out, no '?' gives an empty map, a
		 * part without exactly one '=' throws, and a repeated name keeps its last value.
		 */
		protected Map<String, String> parsePredicate(String predicate) {
			Map<String, String> ret;
			int idx = predicate.indexOf("?");
			if (idx >= 0) {
				String[] args = predicate.substring(idx + 1).split("&");
				ret = new HashMap<String, String>(args.length);
				for (String arg : args) {
					String[] nv = arg.split("=");
					if (nv.length != 2) {
						throw new RuntimeException("Invalid URI parameters: " + predicate);
					} 
					ret.put(nv[0], nv[1]);
				}
			} else {
				ret = new HashMap<String, String>(0);
			}
			return ret;
		}
	}
}
