package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Block;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Expr;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.SubBlock;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Union;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Where;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkSparqlOptimisation extends SparqlOptimisation {
	
	/**
	 * Groups 1-3 and 4-6 capture variable, link and direction for each side of the OR; inner
	 * parentheses are optional, and trailing spaces or dots are tolerated.
	 */
	private Pattern BIDIRECTIONAL_LINK_FILTER = Pattern.compile("^\\s*FILTER \\(\\(?\\?(R\\d+) = \\?(L\\d+)_(subject|object)\\)? \\|\\| \\(?\\?(R\\d+) = \\?(L\\d+)_(subject|object)\\)?\\)[\\s\\.]*$");
	
	private class LinkInfo {
		private String link;
		private String artifact;
		private Block block;
		private Term filter;
		
		public LinkInfo(String link, String artifact, Block block, Term filter) {
			this.link = link;
			this.artifact = artifact;
			this.block = block;
			this.filter = filter;
		}
		
		public String getLink() {
			return this.link;
		}
		
		public String getArtifact() {
			return this.artifact;
		}
		
		public Term getFilter() {
			return this.filter;
		}
		
		public Block getBlock() {
			return this.block;
		}
	}
	
	// Map of link names to objects identifying related artifact name and FILTER
	private Map<String, LinkInfo> linkMap = new HashMap<String, LinkInfo>();

	public LinkSparqlOptimisation(GenContext context, Where where) {
		super(context, where);
	}

	public void optimise() {
		
		// Need to locate link related FILTERs that support outgoing and incoming links.
		// These will be in the form:
		// FILTER ((?R1 = ?L1_subject) || (?R1 = ?L1_object)) .
		processLinkFilters(where.getBlock());
		
		// Now have map of linked artifacts and corresponding FILTER expressions.
		// Scan expression blocks in search of associated link relationship information.
		// If found place in separate block and convert to union of outgoing and incoming
		// block based on subject and object constraint.
		optimise(where.getBlock());
	}
	
	// Method to locate link filters within the where block and between graph terms
	private void processLinkFilters(Block block) {
		
		// The size is re-read on every pass; this loop only reads, so the list does not change
		// under it.
		for (int i=0; i < block.getExprs().size(); i++) {
			Expr expr = block.getExprs().get(i);
			if (expr instanceof SubBlock) {
				SubBlock subBlock = (SubBlock)expr;
				processLinkFilters(subBlock.getBlock());
			} else if (expr instanceof Union) {
				Union union = (Union)expr;
				processLinkFilters(union.getBlock1());
				processLinkFilters(union.getBlock2());
			} else if (expr instanceof Term) {
				Term term = (Term)expr;
				
				// Linked filters will be of the form:
				// FILTER ((?R1 = ?L1_subject) || (?R1 = ?L1_object)) .
				if (term.isFilter()) {
					String filter = term.toString();
					Matcher matcher = BIDIRECTIONAL_LINK_FILTER.matcher(filter);
					if (matcher.matches()) {
						String artifact = matcher.group(1);
						String link = matcher.group(2);
						String dir = matcher.group(3);
						String artifact2 = matcher.group(4);
						String link2 = matcher.group(5);
						String dir2 = matcher.group(6);
						
						// Only interested where constraints relating to same link
						// and constraints exist for both directions.
						if (artifact.equals(artifact2) && link.equals(link2) && !dir.equals(dir2)) {
							LinkInfo linkInfo = new LinkInfo(link, artifact, block, term);
							// Keyed by link name without the question mark, so a later filter on
							// the same link replaces the earlier entry.
							this.linkMap.put(link, linkInfo);
						}
					}	
				}
			}
		}	
		
		// Check child blocks
		for (Block childBlock : block.getChildBlocks()) {
			// Child blocks are scanned after the expression list, so filters anywhere in the tree
			// are in the map before optimise runs.
			processLinkFilters(childBlock);
		}
	}
	
	private void optimise(Block block) {
		
		List<Expr> toDelete = new ArrayList<Expr>();
		ArrayList<Expr> toAdd = null;
		int toAddPos = 0;
		
		for (int i=0; i < block.getExprs().size(); i++) {
			
			Expr expr = block.getExprs().get(i);
			if (expr instanceof SubBlock) {
				SubBlock subBlock = (SubBlock)expr;
				optimise(subBlock.getBlock());
			} else if (expr instanceof Union) {
				Union union = (Union)expr;
				optimise(union.getBlock1());
				optimise(union.getBlock2());
			} else if (expr instanceof Term) {
				Term term = (Term)expr;
				
				// The first Term in the graph block is of interest. Referenced using the variable L<n> and terms
				// within that block typically of form:
				// GRAPH &lt;http://localhost:9080/rm/artifact/_tSwIkFNYEeWWNpHGTrtp9Q&gt; {
				//	 ?L0 rdf:subject ?R1 ;
				//   rdf:object ?R0 .
				//
				// graph is subject/object related artifact
				// If this is not a related artifact graph then move on.
				
				String graph = term.getGraph();
				if (graph != null) {
				
					// Interested in related artifact terms (Lnnn) and SPO (Smmn).
					String predicate = term.getPredicate();
					// The subject must be an L variable; its name minus the leading "?" is the key
					// into the link map.
					boolean linkTerm = term.getSubject().startsWith("?L");
					// A predicate such as "?L0_subjObj" marks the variable-predicate form, which
					// is copied back rather than split into a union.
					boolean subjObjVar = predicate.startsWith("?L") && predicate.contains("_subjObj");
					boolean spo = subjObjVar || predicate.equals("rdf:subject") ||
						predicate.equals("rdf:predicate") || predicate.equals("rdf:object");
					
					if (linkTerm && spo) {
						// Term should link to GRAPH that has previously been identified as a linked
						// relationship.
						// If there is an entry in the link map then we can optimise
						LinkInfo linkInfo = this.linkMap.get(term.getSubject().substring(1));
						if (linkInfo != null) {
							
							// Collect all related Terms within this graph
							List<Expr> collect = new ArrayList<Expr>();
							collect.add(expr);
							
							// Position of this graph for later Block addition.
							toAddPos = i;
							
							// Scan for all remaining terms in the graph blocks to optimise
							i++;
							while (i < block.getExprs().size()) {
								Expr e = block.getExprs().get(i);
								// getGraph may be null for non-graph expressions; calling equals
								// on the non-null graph avoids a null dereference.
								if (graph.equals(e.getGraph())) {
									// Add term to the list of graph terms to be removed
									collect.add(e);
									
									// Terms within this graph will be moved to one or more separate
									// union statements. The original terms are then removed.
									toDelete.add(e);
								}
								i++;
							}
							
							if (toAdd == null) {
								toAdd = new ArrayList<Expr>();
							}

							if (subjObjVar) {
								convertFilterToValues(toAdd, collect, predicate);
							} else {
								// Create the a new union statement for the corresponding
								// collected terms.
								createLinkUnion(toAdd, linkInfo, collect);
							}	
							
							// We want to remove all original graph terms
							toDelete.add(expr);
							
							// And the linked filter
							toDelete.add(linkInfo.getFilter());
						}
					}								
				} 
			}
		}	
		
		// Add collected sub-blocks
		if (toAdd != null) {
			// Insertion happens before removal so toAddPos still indexes the original list;
			// removing first would shift positions.
			block.getExprs().addAll(toAddPos, toAdd);
		}

		// Remove invalid blocks
		for (Expr expr : toDelete) {
			// remove(Object) drops the first equal element, once per entry in toDelete.
			block.getExprs().remove(expr);
		}
		
		// Optimise any child blocks
		for (Block childBlock : block.getChildBlocks()) {
			// Child blocks are optimised after this block's own rewrite.
			optimise(childBlock);
		}
		
		// Might want to check if block is now empty and, if so, add a dummy condition
		// to ensure correctness.
	}
	
	private void createLinkUnion(ArrayList<Expr> toAdd, LinkInfo linkInfo, List<Expr> collect) {
		// Create the a new union statement for the corresponding
		// collected terms.
		Union union = new Union(collect.get(0).getLevel(), collect.get(0).isOptional());
		
		Block block1 = createLinkBlock(linkInfo, collect, "rdf:subject");
		Block block2 = createLinkBlock(linkInfo, collect, "rdf:object");
		
		union.setBlock1(block1);
		union.setBlock2(block2);
		
		// Add union to be inserted in main where block once
		// subscan complete.
		toAdd.add(union);
	}
	
	private Block createLinkBlock(LinkInfo linkInfo, List<Expr> collect, String predicate) {
		Block block = new Block(collect.get(0).getLevel(), collect.get(0).isOptional());
		
		// Add link direction term
		Term block1Term1 = new Term(collect.get(0).getLevel(), collect.get(0).isOptional());
		// This builds e.g. " ?L0 rdf:subject ?R1 ." for the subject side and " ?L0 rdf:object ?R1
		// ." for the object side, replacing the OR filter with one branch per direction.
		block1Term1.setTerm(new StringBuilder(" ?").append(linkInfo.getLink()).append(" ").append(predicate).
				append(" ?").append(linkInfo.getArtifact()).append(" .").toString());
		block.add(block1Term1);
		
		// Add collected terms
		for (Expr linkExpr : collect) {
			Term term = (Term)linkExpr;
	
			Term blockTerm = new Term(collect.get(0).getLevel(), collect.get(0).isOptional());
			// Every collected expression is cast to Term; a non-Term sharing the graph would throw
			// ClassCastException. The graph is not carried over, so the copied triples appear
			// without their GRAPH wrapper.
			blockTerm.setTerm(new StringBuilder(String.valueOf(term.getSubject())).append(" ").append(term.getPredicate()).append(" ").append(term.getObject()).append(" .").toString());
			block.add(blockTerm);
		}
		
		return block;
	}
	
	// Copies the collected terms back in their current order.
	private static void convertFilterToValues(ArrayList<Expr> toAdd, List<Expr> collect, String predicate) {
		
		// TODO: Not convinced this is a useful optimisation now that other optimisations have been added. Leaving
		// as experiment by adding terms back in their current order.
	
		for (Expr linkExpr : collect) {
			Term term = (Term)linkExpr;

			// Copies are rebuilt as plain triples at the first term's level and optionality,
			// dropping the graph.
			Term blockTerm = new Term(collect.get(0).getLevel(), collect.get(0).isOptional());
			blockTerm.setTerm(new StringBuilder(String.valueOf(term.getSubject())).append(" ").append(term.getPredicate()).append(" ").append(term.getObject()).append(" .").toString());
			toAdd.add(blockTerm);
		}
	}	
}
