package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.rrs.views.execution.Optimisation;

/**
 * Transforms the in memory representation of a query
 */
public interface ISparqlOptimisation extends Optimisation {

}
