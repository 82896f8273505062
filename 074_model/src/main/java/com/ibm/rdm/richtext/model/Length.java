/*
 * Class with no fields or methods, only the default constructor.
 */
package com.ibm.rdm.richtext.model;

public class Length {
}
