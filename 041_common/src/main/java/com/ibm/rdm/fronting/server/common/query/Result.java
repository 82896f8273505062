/*
 * Holds one query result row as bindings keyed by name, plus its index. The map is created on
 * first access, so a Result that was never filled gives an empty list or a null binding instead of
 * failing.
 */
package com.ibm.rdm.fronting.server.common.query;

import com.ibm.rdm.fronting.server.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * Represents an entry in the sparql query XML results of the form
 * <result>
 *  <binding>
 *   <literal>Joe's Garage</literal> 
 *  </binding>
 *  <binding>
 *   <uri>http://localhost:9080/businesspartner/parties/SlightlyOldParties/resource/Joes_Garage</uri> 
 *  </binding>
 * </result> 
 * 
 * 
 */
public class Result {

	protected Map<String, Binding> bindingMap;
	/**
	 * This is 0 when setIndex has never been called.
	 */
	protected int index;

	/**
	 * Returns a new list copied from the map's values, in hash order rather than document order.
	 */
	public List<Binding> getBindings() {
		Map<String, Binding> bindings = getBindingsMap();
		return new ArrayList<Binding>(bindings.values());
	}

	public Binding getBindingByName(String name) {
		return getBindingsMap().get(name);
	}

	public Map<String, Binding> getBindingsMap() {
		if (bindingMap == null) {
			bindingMap = new HashMap<String, Binding>();
		}
		return bindingMap;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	@Override
	public String toString() {
		return "Result [index=" + index 
				+ ", bindingMap=" + ObjectUtil.renderMap(bindingMap) + "]";
	}

}
