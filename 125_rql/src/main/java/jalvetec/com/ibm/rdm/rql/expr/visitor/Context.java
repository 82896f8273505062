/*
 * Passed into every visit call so visitors can reach the query's parameters.
 */
package jalvetec.com.ibm.rdm.rql.expr.visitor;

import jalvetec.com.ibm.rdm.rql.expr.Params;

public interface Context {
	public Params getParams();
}
