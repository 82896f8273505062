/*
 * Stand-in for the build extensions toolkit's MethodName helper: an anonymous subclass made inside a method
 * (new MethodName() {}.getName()) answers the name of that method.
 */
package com.ibm.team.build.extensions.common.debug;

import java.lang.reflect.Method;

public abstract class MethodName {

	public String getName() {
		Method method = getClass().getEnclosingMethod();
		return method != null ? method.getName() : "<init>"; //$NON-NLS-1$
	}
}
