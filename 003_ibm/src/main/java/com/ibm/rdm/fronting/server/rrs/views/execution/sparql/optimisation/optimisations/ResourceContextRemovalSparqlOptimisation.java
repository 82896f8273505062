package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Block;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Expr;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Where;

import java.util.ArrayList;
import java.util.List;

public class ResourceContextRemovalSparqlOptimisation extends RecursiveSparqlOptimisation {

	private static final String PREDICATE_ResourceContext = "jfs:resourceContext";
	
	public ResourceContextRemovalSparqlOptimisation(GenContext context, Where where) {
		super(context, where);
	}

	public void optimise(Block block) {
		
		// Nothing is removed unless a project context can be set and a resource context exists, or
		// a configuration can be set.
		if ((!context.canSetProjectContext() || context.getResourceContext() == null) && 
				!context.canSetConfiguration()) {
			return;
		}
		
		List<Expr> toRemove = new ArrayList<Expr>();
		int pos = 0;
		for (Expr expr : block.getExprs()) {
			if (expr instanceof Term) {
				Term term = (Term)expr;
				// we need the jfs:resourceContext appears first in TermWhere after the query, and it is for artifact destination
				if (!term.isFilter() && !term.isValues() &&  "?R1".equals(term.getSubject()) 
						&& PREDICATE_ResourceContext.equals(term.getPredicate()) 
						&& term.getObject() != null && term.getObject().startsWith("<")) 
				{
					// check the jfs:resourceContext followed by any from-patterns
					boolean removeResContext = false;
					boolean removeOnlyIfThereIsAnotherResourceContext = false;
					// Scans only the expressions after the candidate; pos tracks the candidate's
					// index because the for-each gives none.
					for (int i = pos + 1; i < block.getExprs().size(); i++) {
						Expr e = block.getExprs().get(i);
						// When the query is not module constrained, an optional pattern means
						// removal is allowed only if a later mandatory jfs:resourceContext on ?R1
						// is found.
						if (e.isOptional() && !context.isModuleConstrained()) {
							// we are going to remove jfs:resourceContext only if there is another
							// jfs:resourceContext appearing
							// since query runs in the module context already, we do not have to worry about
							// mandatory/optional in choosing the jfs:resourceContext
							// however for project context, however, the first jfs:resourceContext being removed
							// depends on the type of from-pattern in the where clause  
							removeOnlyIfThereIsAnotherResourceContext = true;
							continue;
						}
						if (e instanceof Term) {
							Term t = (Term)e;
							if (t.isFilter() || t.isValues()) {
								// A FILTER or VALUES immediately after the candidate stops the
								// scan with no removal; further along, they are skipped.
								if (i != pos + 1) {
									continue;
								} else
									break;
							}
							// The isFilter and isValues checks here are already handled above;
							// this line effectively skips terms not on ?R1 or lacking a predicate.
							if (t.isFilter() || t.isValues() ||  !"?R1".equals(t.getSubject()) || t.getPredicate() == null)
								continue;
							if (removeOnlyIfThereIsAnotherResourceContext) {
								if (PREDICATE_ResourceContext.equals(t.getPredicate())) {
									removeResContext = true;
									break;
								}
							} else if(t.getPredicate().startsWith("<"+RRMType.WellKnownTypes.ArtifactFormat.getURI())
									|| t.getPredicate().startsWith("<"+XmlNamespaces.RMAttrUris.getURL())
									|| TermReorderingSparqlOptimisation.isPriorityTerm(t) ) {
								removeResContext = true;
								break;
							}
						}
					}
					if (removeResContext) {
						toRemove.add(term);
					}
				}
			}
			// pos must rise for every expression, Term or not, to stay equal to the for-each
			// index.
			pos++;
		}
		// sub optimiser will take care of removing if there is reference from sub where clause
		block.getExprs().removeAll(toRemove);
	}
}
