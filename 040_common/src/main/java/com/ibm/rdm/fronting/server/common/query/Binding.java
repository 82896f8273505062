/*
 * Holds one named value from a query result, which is a URI, a literal or a blank-node id, tagged
 * with BINDING_TYPE.
 */
package com.ibm.rdm.fronting.server.common.query;

public class Binding {

	public enum BINDING_TYPE { URI, LITERAL, BNODE }

	protected String           uri;
	protected String           bnode;
	protected Literal          literal;
	protected String           name;
	protected BINDING_TYPE     bindingType;
	
	public String getUri() {
		return uri;
	}

	public void setUri(String value) {
		this.uri = value;
	}

	public String getBnode() {
		return bnode;
	}

	public void setBnode(String value) {
		this.bnode = value;
	}
	
	public Literal getLiteral() {
		return literal;
	}

	public void setLiteral(Literal value) {
		this.literal = value;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}
	
	public BINDING_TYPE getBindingType(){
		return bindingType;
		
	}
	
	public void setBindingType(BINDING_TYPE bindingType){
		this.bindingType = bindingType;
	}
	
	/**
	 * Prints the URI first, then the literal's content, and otherwise Object's default text. For
	 * name s and uri u this gives "s=u"; a bnode value is never printed.
	 */
	@Override
	public String toString() {
		if(uri != null) {
			return name + "=" + uri;
		} else if(literal != null) {
			return name + "=" + literal.getContent();
		} else {
			return super.toString();
			
		}
	}
}
