/*
 * Gives a new RqlVisitor for SPARQL generation, choosing the denormalising variant whenever
 * ArtifactDenormaliser reports it enabled; the check runs on every create call.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.fronting.server.services.requirements.internal.ArtifactDenormaliser;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class SparqlRqlVisitorFactory implements IRqlVisitorFactory {
	
	@Override
	public RqlVisitor create(){
		if(ArtifactDenormaliser.isEnabled()){
			return new SparqlRqlVisitorWithDenormalisation();
		}
		return new SparqlRqlVisitor();
	}

}
