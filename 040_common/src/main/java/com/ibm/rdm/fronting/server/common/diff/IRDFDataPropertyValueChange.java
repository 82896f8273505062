/*
 * A typed property change: its old and new value and their datatype.
 */
package com.ibm.rdm.fronting.server.common.diff;

import com.hp.hpl.jena.datatypes.RDFDatatype;

public interface IRDFDataPropertyValueChange extends IRDFChange {

	Object getFrom();
	
	Object getTo();
	
	RDFDatatype getDatatype();
}
