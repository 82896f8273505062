/*
 * An empty public class that declares no fields or methods.
 */
package com.ibm.oslc.query.parser.tests;

public class OslcQueryParserTest {

}
