/*
 * Builds a tree of query conditions joined by and or or. A node can report whether its whole tree
 * can run as a URI query, render itself as an XQuery boolean expression, and collect its subtree's
 * parameters into a caller's list.
 */
package com.ibm.rdm.repository.client.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryNode {
    private Operation operation;
    public enum Operation{
        and,
        or
    }
    private List<QueryNode> nodes= new ArrayList<QueryNode>();
    
    public QueryNode(Operation operation, QueryNode ...nodes   ){
        super();
        this.operation = operation;
        this.nodes.addAll(Arrays.asList(nodes));
    }
   
	public void   getAllParameters (List<QueryParameter> allParameters){
           for (QueryNode node : nodes){
               node.getAllParameters(allParameters);
           }
    }
    
    protected QueryNode(){
        operation = Operation.and;
        // A node made this way lists itself as its only child, so a subclass using this
        // constructor must override the traversal methods, since the base versions would revisit
        // this same node.
        nodes.add(this);
    }


	protected QueryNode(Operation i) {
		operation = i;
	}

	public void addNodes(QueryNode... nodes){
		this.nodes.addAll(Arrays.asList(nodes));
	}


	public boolean canExecuteUriQuery() {
		if (operation == Operation.and){
			for (QueryNode node : nodes){
				if (!node.canExecuteUriQuery()){
					return false;
				}
			}
			return true;
		} else { // or()
			for (QueryNode node : nodes){
				// An or-node is URI-executable only if every child is a
				// ResourceUrlStringParameter; an empty child list counts as executable.
				if (node instanceof XStringParameter.ResourceUrlStringParameter == false){
					return false;
				}
			}
			return true;
		}
		
	}

	protected Object getOperation() {
		return operation;
	}

	
	protected String evaluateXQuery() {
		String op = " "+operation.toString() + " ";
		StringBuffer buf = new StringBuffer();
		for (QueryNode node : nodes){
			String condition = node.evaluateXQuery();
			if (condition!=null){
				buf.append(condition);
				buf.append(op);
			}
		}
		if (buf.length()>0){
			// E.g. children "a" and "b" under or give "a or b or ", which is trimmed to "a or b"
			// and then wrapped as "(a or b)".
			buf.replace(buf.length()-op.length(), buf.length(), "");
		}
		if (Operation.or.equals(operation)){
			buf.insert(0, "(");
			buf.append(")");
		}
		return buf.toString();
	}

	
}
