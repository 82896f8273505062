/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the XPath, absolute or
 * relative to the element the binding stands for, of the value a binding method returns.
 */
package com.ibm.team.jfs.app.xml.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XPathLocation {
	String path();
}
