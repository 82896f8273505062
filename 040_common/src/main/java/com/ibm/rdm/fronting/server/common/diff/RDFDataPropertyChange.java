/*
 * Records one data property's old and new value for a resource, along with their RDF datatype, and
 * renders them as a localized change message.
 */
package com.ibm.rdm.fronting.server.common.diff;

import com.hp.hpl.jena.datatypes.RDFDatatype;

import org.eclipse.osgi.util.NLS;

import com.ibm.rdm.fronting.server.common.CommonMessages;

public class RDFDataPropertyChange extends RDFChangeBase implements IRDFDataPropertyValueChange {

	private Object from;
	private Object to;
	private RDFDatatype datatype;
	public RDFDataPropertyChange(String resourceUri, String propertyUri, RDFDatatype datatype,
			Object from, Object to) {
		
		super(resourceUri, propertyUri);
		
		this.datatype = datatype;
		this.from = from;
		this.to = to;
		
	}
	
	public Object getFrom() {
		return from;
	}
	
	public Object getTo() {
		return to;
	}
	
	public RDFDatatype getDatatype() {
		return datatype;
	}
	
	public String toString() {
		// The four strings fill the message placeholders in this order: resource, property, from,
		// to; both values are rendered through toString.
		return NLS.bind(CommonMessages.Property_Changed_Default, new String[]{getResourceUri(), getPropertyUri(), from.toString(), to.toString()});
	}

}
