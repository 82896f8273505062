/*
 * Holds one fetched value: the URI of the object it belongs to, the field name, and the value
 * itself, which is either literal content with an optional datatype or a URI. Instances are built
 * from a result-row binding and read back when the value is written into solutions.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.multifetch;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;

/**
 * Abstraction to hold fetch data taken from a solution
 */
public abstract class FetchData {

	/**
	 * Renders <uri>.field=value, with ^^datatype after a typed literal and the value in angle
	 * brackets for a URI.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<");
		sb.append(uri);
		sb.append(">.");
		sb.append(field);
		sb.append("=");

		if (literal) {
			sb.append(value);
			if (datatype != null) {
				sb.append("^^").append(datatype);
			}
	
		} else {
			sb.append("<").append(value).append(">");
		}
		
		return sb.toString();
	}


	protected String uri;
	protected String field;
	
	protected String value;
	protected String datatype;
	protected boolean literal;	
	
	
	public FetchData (String uri, String field, Binding binding)  {
		this.uri = uri;
		this.field = field;
		
		// A literal binding without a Literal object leaves value and datatype null.
		this.literal = binding.getBindingType().equals(Binding.BINDING_TYPE.LITERAL);
		if (this.literal) {
			Literal literal = binding.getLiteral();
			if (literal != null) {
				this.value = literal.getContent();
				this.datatype = literal.getDatatype();
			}
			
		} else {
			this.value = binding.getUri();
		}
	}

	public FetchData () {
	}
	
	public String getUri() {
		return uri;
	}	
	
	public String getField() {
		return field;
	}
	
	public String getValue() {
		return value;
	}
	
	public boolean isLiteral() {
		return literal;
	}
	
	public String getDatatype() {
		return datatype;
	}	
}
