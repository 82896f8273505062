/*
 * Heading subtype that declares no members of its own.
 */
package com.ibm.rdm.richtext.model;

public interface Heading2 extends Heading {
	
}
