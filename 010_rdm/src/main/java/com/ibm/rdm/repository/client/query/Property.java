/*
 * Declares an empty public class with no fields or methods.
 */
package com.ibm.rdm.repository.client.query;

public class Property {
}
