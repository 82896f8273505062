/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): declares one XML namespace
 * prefix for the XPath locations of a binding interface.
 */
package com.ibm.team.jfs.app.xml.binding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Namespace {
	String prefix();

	String uri();
}
