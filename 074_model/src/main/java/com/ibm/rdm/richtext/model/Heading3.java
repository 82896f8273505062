/*
 * Heading subtype that declares no members of its own.
 */
package com.ibm.rdm.richtext.model;

public interface Heading3 extends Heading {
	
}
