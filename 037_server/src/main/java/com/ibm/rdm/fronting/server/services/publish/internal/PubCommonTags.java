/*
 * Seven constants naming kinds of attribute value; ordinal() follows declaration order.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

public enum PubCommonTags {
	enumerationAttribute,
	stringAttribute,
	dateAttribute,
	integerAttribute,
	booleanAttribute,
	decimalAttribute, 
	URIAttribute,

}
