/*
 * Stand-in for com.tivoli.twg.engine.TWGDbCreateQueryCmd of the systems-management server, which can't be had.
 * The request object that the query service (TWGDbQuery) runs.
 */
package com.tivoli.twg.engine;

import java.io.Serializable;
import java.util.Locale;

public class TWGDbCreateQueryCmd implements Serializable {
	private final TWGDbQueryParms parms;
	private Locale locale = Locale.getDefault();

	public TWGDbCreateQueryCmd(TWGDbQueryParms parms) {
		this.parms = parms;
	}

	public TWGDbQueryParms getQueryParms() {
		return parms;
	}

	public void setLocale(Locale l) {
		locale = l;
	}

	public Locale getLocale() {
		return locale;
	}
}
