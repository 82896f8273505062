/*
 * Stand-in for com.ibm.juno.server.annotation.Messages of a REST/serialization framework
 * which can't be had: binds a ResourceBundle parameter to the servlet's messages for the request's
 * locale.
 */
package com.ibm.juno.server.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Messages {
}
