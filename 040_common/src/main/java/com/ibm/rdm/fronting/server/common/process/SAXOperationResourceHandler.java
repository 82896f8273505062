/*
 * A SAX handler that builds Operation objects from nested operations/operation/action/serviceRule
 * elements. startElement records the attributes of the element being entered and, for operation
 * and action, starts a fresh child list. endElement builds the object from those values and
 * appends it to its parent's list: service rules to the current action, actions to the current
 * operation. Elements are matched by qualified name, so a namespace prefix prevents a match.
 * Results are read with getParsedOpeations after the parse finishes.
 */
package com.ibm.rdm.fronting.server.common.process;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXOperationResourceHandler extends DefaultHandler {
	boolean inOperations;
	boolean inOperation;
	boolean inAction;
	boolean inServiceRule;
	
	boolean inName;
	boolean inAlias;
	boolean inMethod;
	boolean inUrl;
	
	/**
	 * Attribute values of the innermost open element of each kind, overwritten when the next such
	 * element starts.
	 */
	private String currentOperationName = null;
	private String currentOperationUrl =  null;
	private String currentActionName = null;
	private String currentAlias = null;
	private String currentMethod = null;
	
	private List<Operation> operations = new ArrayList<Operation>();
	private List<Operation.Action> currentActions = null;
	private List<Operation.ServiceRule> currentServiceRules = null;
	
	

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException {
		if ("operations".equals(name)) {
			inOperations = true;
		}
		else if ("operation".equals(name)) {
			// A new list per operation keeps one operation's actions from carrying into the next.
			currentActions = new  ArrayList<Operation.Action>();
			inOperation = true;
			currentOperationName = attributes.getValue("name");
			currentOperationUrl = attributes.getValue("url");
		}
		else if ("action".equals(name)) {
			currentServiceRules = new ArrayList<Operation.ServiceRule>();
			inAction = true;
			currentActionName = attributes.getValue("name");
		}
		else if ("serviceRule".equals(name)) {
			inServiceRule = true;
			currentAlias = attributes.getValue("alias");
			currentMethod = attributes.getValue("method");
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		   if("operations".equals(name))
		   {	  	    	
		        inOperations = false;
		   }
		   else if("operation".equals(name))
		   {	    
		    // The Operation is built at the end tag, so it includes every action that closed
		    // inside it.
		    Operation operation = new Operation(currentOperationName, currentOperationUrl, currentActions.toArray(new Operation.Action[0]));
		    operations.add(operation);
			inOperation = false;
		   }
		   else if("action".equals(name))
		   {		    
		    Operation.Action action = new Operation.Action(currentActionName, currentServiceRules.toArray(new Operation.ServiceRule[0]));
		    currentActions.add(action);
			inAction = false;
		   }
		   else if("serviceRule".equals(name))
		   {	    
		    Operation.ServiceRule serviceRule = new Operation.ServiceRule(currentAlias, currentMethod);
		    currentServiceRules.add(serviceRule);
			inServiceRule = false;
		   }
		   
	}
	
	/**
	 * Returns a new array each call; operations accumulate across every document parsed with this
	 * handler.
	 */
	public Operation[] getParsedOpeations() {
		return operations.toArray(new Operation[0]);
	}
	

}
