/*
 * Stand-in for com.ibm.juno.core.filter.Filter of a REST/serialization framework,
 * which can't be had: base of the filters that a bean context applies while converting values.
 */
package com.ibm.juno.core.filter;

import com.ibm.juno.core.BeanContext;

public abstract class Filter {

	private BeanContext beanContext;

	/** The bean context this filter was added to (null before it was added). */
	public BeanContext getBeanContext() {
		return beanContext;
	}

	public void setBeanContext(BeanContext beanContext) {
		this.beanContext = beanContext;
	}
}
