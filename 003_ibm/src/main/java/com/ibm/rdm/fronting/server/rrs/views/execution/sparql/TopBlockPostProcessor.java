package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations.SparqlOptimisation;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations.TermReorderingSparqlOptimisation;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Block;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Expr;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.SubBlock;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Where;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the leading terms of the where block into a sub-block at the start of the query,
 * with the resource context term placed after the other terms when priority terms or values are present.
 * For priority terms see {@link TermReorderingSparqlOptimisation}.
 */
public class TopBlockPostProcessor extends SparqlOptimisation {

	public TopBlockPostProcessor(GenContext context, Where where) {
		super(context, where);
	}

	@Override
	public void optimise() {
		Block block = where.getBlock();

		// When the collected terms are removed and then wrapped in a sub-block at index 0, they
		// run first, and the context keeps that block as its top block.
		List<Expr> top = getTopBlock(block);
		if (top.size() > 0) {
			// removeAll uses equals, so any equal expressions later in the block are removed as
			// well.
			block.getExprs().removeAll(top);
			SubBlock subBlock = new SubBlock(1, false);
			Block topBlock = new Block(1, false);
			topBlock.setExprs(top);
			subBlock.setBlock(topBlock);
			context.setTopBlock(topBlock);
			block.getExprs().add(0, subBlock);
		}
	}

	private List<Expr> getTopBlock(Block block) {

		List<Expr> topLevelWithContextReordered = new ArrayList<Expr>();
		List<Expr> topLevelWithContextUnchanged = new ArrayList<Expr>();

		List<Expr> exprs = block.getExprs();
		int numExprs = exprs.size();

		Term resourceContextTerm= null;
		boolean hasValues = false;
		boolean hasPriorityTerms = false;
		int inLinkBlock = 0;

		// inLinkBlock counts how deeply link control blocks are nested. While it is above zero,
		// non-term expressions stay in the top block, so no control block is split across the
		// boundary.
		for (int i = 0; i < numExprs; i++) {
			Expr expr = exprs.get(i);
			//stop at the first non-term expression outside a link control block
			if(!(expr instanceof Term) && inLinkBlock<=0){
				break;
			}
			Term term = null;
			if (expr instanceof Term) {
				term = (Term)expr;
			}

			topLevelWithContextUnchanged.add(expr);

			// Only the first resourceContext term with a concrete, non-variable object is moved to
			// the end; later ones keep their position.
			if (term!=null && resourceContextTerm == null
				&& term.getPredicate()!=null && term.getPredicate().contains("resourceContext")
				&& term.getObject()!=null && !term.getObject().startsWith("?")
				) {

				resourceContextTerm = term;
			} else {
				topLevelWithContextReordered.add(expr);
			}

			if (term != null) {
				hasValues |= term.isValues();
				hasPriorityTerms |= TermReorderingSparqlOptimisation.isPriorityTerm(term);
				if(LinksOpSparqlGenerator.isControlBlockStart(expr)){
					inLinkBlock+=1;
				} else if(LinksOpSparqlGenerator.isControlBlockEnd(expr)){
					inLinkBlock-=1;
				}
			}
		}

		if (resourceContextTerm!=null) {
			topLevelWithContextReordered.add(resourceContextTerm);
		} 
		// Without priority terms or values the reordering is dropped, and the resource context
		// term stays where it was.
		if (!hasPriorityTerms && !hasValues){//keep the original order without priority terms or values
			return topLevelWithContextUnchanged;
		}
		return topLevelWithContextReordered;
	}


}
