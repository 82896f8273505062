package com.ibm.rdm.fronting.server.rrs.views.execution.results;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is a representation of a view solution (a map of bindings and other values keyed by the variable name)
 *
 */
public class ViewQuerySolution
{

	/**
	 * Values are usually Binding objects, but setValue accepts any Object.
	 */
	private Map <String, Object> map;	// binding variable name keys a binding object

	public ViewQuerySolution()
	{
		map = new HashMap <String, Object>();
	}

	public ViewQuerySolution(Result result)
	{
		map = new HashMap <String, Object>();
		for (Binding b : result.getBindings()) {
			String name = b.getName();
			map.put(name, b);
		}
	}

	/**
	 * Get a binding object of this name in the solution
	 *
	 * @param name name of the var binding
	 * @return the binding object
	 */
	public Object get(String name)
	{
		return map.get(name);
	}

	/**
	 * Remove a binding object of this name in the solution
	 *
	 * @param name name of the var binding
	 * @return the binding object
	 */
	public Object remove(String name)
	{
		return map.remove(name);
	}

    /**
     * Return an iterator over the names of the variables which have
     * bindings in this solution.
     *
     * @return an iterator over variable names, including those with unbound values.
     */
    public Iterator <String> varNames() {
        return getVarNames().iterator();
    }
    
    /**
     * Return a set of the names of the variables which have
     * bindings in this solution.
     *
     * @return set of variable names, including those with unbound values.
     */
    public Set <String> getVarNames() {
        // This is the live key set of the map, so removing a name from it removes the binding.
        return map.keySet();
    }

	public void setValue(String name, Object value)
	{				
		if (map == null)
			map = new HashMap <String, Object>();
		map.put(name, value);
	}
	
	public void removeValue(String name)
	{
		this.remove(name);
	}	
	/**
	 * Join this solution to another
	 * 
	 * @param prefix this pfx will be prepended to all variable names of r.h.s. solution to prevent key clashes
	 * @param sol2 the solution to merge with this solution
	 * @param exclude the var to exclude (like the join var)
	 */
	public void combine(String prefix, ViewQuerySolution sol2, String exclude)
	{
		Iterator <String> it = sol2.varNames();
		while(it.hasNext()){
			String name = it.next();
			if (!name.equals(exclude)) {
				Object value = sol2.get(name);
				setValue(prefix+name, value);				
			}
		}
	}

	/**
	 * A Binding prints through its own toString, and any other value prints as name=value. Entries
	 * are separated by single spaces in HashMap iteration order.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		Iterator <String> it = varNames();
		while (it.hasNext()) {
			String name = it.next();
			Object value = get(name);
			if (i++ != 0) sb.append(" "); //$NON-NLS-1$
			if (value instanceof Binding) {
				sb.append(value);
			} else {
				sb.append(name);
				sb.append("="); //$NON-NLS-1$
				sb.append(value);
			}
		}
		return sb.toString();
	}
}
