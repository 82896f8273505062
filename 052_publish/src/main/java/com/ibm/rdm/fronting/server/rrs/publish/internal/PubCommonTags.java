/*
 * Lists seven attribute kinds, from enumeration through URI attributes.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

public enum PubCommonTags{
	
	enumerationAttribute,
	stringAttribute,
	dateAttribute,
	integerAttribute,
	booleanAttribute,
	decimalAttribute,
	URIAttribute

}
