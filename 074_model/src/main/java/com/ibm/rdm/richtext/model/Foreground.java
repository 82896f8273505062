/*
 * Empty interface with no supertypes; implementing it adds no methods.
 */
package com.ibm.rdm.richtext.model;

public interface Foreground {
}
