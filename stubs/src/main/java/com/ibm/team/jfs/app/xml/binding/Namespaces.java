/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the namespace prefixes a
 * binding interface (and the interfaces it returns) use in their XPath locations.
 */
package com.ibm.team.jfs.app.xml.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Namespaces {
	Namespace[] value();
}
