package com.ibm.rdm.fronting.server.common.query;

/**
 * One property of a described RDF subject: its local name and namespace, its value and how the
 * value was given (a literal, an rdf:resource URI or an rdf:nodeID node).
 */
public class DescribeEntry {

	/**
	 * URI is an rdf:resource value, NODE an rdf:nodeID and LITERAL a literal with an optional
	 * datatype.
	 */
	public enum BINDING_TYPE { URI, LITERAL, NODE }

	protected String name;
	protected String namespace;
	protected String value;
	protected String datatype;
	protected BINDING_TYPE bindingType;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String value) {
		this.namespace = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String value) {
		this.datatype = value;
	}

	public BINDING_TYPE getBindingType() {
		return bindingType;
	}

	public void setBindingType(BINDING_TYPE bindingType) {
		this.bindingType = bindingType;
	}

	@Override
	public String toString() {
		// Namespace and name are joined with no separator, so "ns#" and "title" print as
		// "ns#title". A null part prints as "null".
		return "DescribeEntry [" + namespace + name + "=" + value + ", bindingType=" + bindingType + "]";
	}
}
