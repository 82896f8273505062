/*
 * One row of a query result: bindings keyed by variable name, plus the row's index.
 */
package com.ibm.rdm.fronting.server.common.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Result {

	protected Map<String, Binding> bindingMap;
	protected int                  index;

	public List<Binding> getBindings() {
		Collection<Binding> values = getBindingsMap().values();
		return new ArrayList<Binding>(values);
	}
	
	public Binding getBindingByName(String name) {
		return getBindingsMap().get(name);
	}
	
	/**
	 * The map is created lazily on first access, so getBindings and getBindingByName never see a
	 * null map; getBindings returns a copy in HashMap order.
	 */
	public Map<String, Binding> getBindingsMap() {
		if(bindingMap==null)
			bindingMap = new HashMap<String, Binding>();
		return bindingMap;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int value) {
		this.index = value;
	}		
}
