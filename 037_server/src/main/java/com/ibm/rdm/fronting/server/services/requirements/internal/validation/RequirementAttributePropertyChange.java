/*
 * Holds the old and new statement lists for one attribute value change on a resource, and passes
 * the resource and attribute URIs to the base class. The getFirst methods return the
 * single-statement field when it is set, else the head of the matching list, else null. toString
 * builds a log message from the two URIs and those single statements.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal.validation;

import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.diff.RDFChangeBase;

import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Represents a change to an attribute value on a requirement.
 */
public class RequirementAttributePropertyChange extends RDFChangeBase implements IRequirementAttributePropertyChange {
	

	private Statement from;
	private Statement to;
	private List<Statement> fromStatementList; 
	private List<Statement> toStatementList;
	
	/**
	 * Either list may be null, as the diff service passes a null to list when an attribute
	 * definition exists only in the source; references are kept as given.
	 */
	public RequirementAttributePropertyChange(String resourceUri, String propertyUri, List<Statement> fromStatementList, List<Statement> toStatementList) {
		super(resourceUri, propertyUri);
		
		this.fromStatementList = fromStatementList;
		this.toStatementList = toStatementList;
	}
	
	

	public List<Statement> getFromStatements() {		
		return this.fromStatementList;
	}
	
	public List<Statement> getToStatements() {		
		return this.toStatementList;
	}
	
	public Statement getFirstFromStatement() {
		if (from != null) { 
			return from;
		} 
		
		if (fromStatementList != null && !fromStatementList.isEmpty() ) {
			return fromStatementList.get( 0 );			
		}
		return null;
	}

	
	public Statement getFirstToStatment() {
		if (to != null) { 
			return to;
		}
		
		if (toStatementList != null && !toStatementList.isEmpty() ) {
			return toStatementList.get( 0 );			
		}
		return null;
	}

	/**
	 * A null single statement becomes an empty string, so the message always receives all four
	 * arguments.
	 */
	public String toString() {

		String fromStr = "";
		if (from != null) {
			fromStr = from.toString();
		}

		String toStr = "";
		if (to != null) {
			toStr = to.toString();
		}

		return NLS.bind(CommonMessages.Property_Changed_Default,
						new String[] { this.getResourceUri(),
										this.getPropertyUri(), fromStr, toStr });
	}

}
