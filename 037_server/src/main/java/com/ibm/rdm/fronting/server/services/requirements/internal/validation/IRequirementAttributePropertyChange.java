package com.ibm.rdm.fronting.server.services.requirements.internal.validation;

import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.diff.IRDFChange;

import java.util.List;

/**
 * Describes a change to requirement attribute values, carrying every 'from' and 'to' statement so
 * multi-valued attributes can be compared as whole lists.
 */
public interface IRequirementAttributePropertyChange extends IRDFChange{
	
	/**
	 * @return the 'From' statement
	 */
	public Statement getFirstFromStatement();
	
	/**
	 * @return the 'To' statement
	 */
	public Statement getFirstToStatment();

	/**
	 * @return a change message (for logging etc only, not for display in the UI)
	 */
	public String toString();
	
	/**
	 * @return the 'from' statements
	 */
	public List<Statement> getFromStatements();
	
	/**
	 * @return the 'to' statements
	 */
	public List<Statement> getToStatements();

	
}
