/*
 * Keeps the variables of one expression generation, keyed by name, together with the name of the
 * top-level object. Adding by name either creates a Var or replaces the value of the existing one,
 * so each name maps to one Var. getObjects derives the distinct object names of field-valued
 * variables, in sorted order.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.Value;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A part of the RQL Contex. 
 * 
 * The execution environment of an expression generator.  Provides variable generation
 * and use count tracking where used.
 */	
public class Env {

	private Map<String,Var> vars = new HashMap<String,Var>();
	private String topLevelObject;

	public Collection<Var> vars() {
		return vars.values();
	}

	/**
	 * Returns the Var for the name and keeps its identity and counts when it already exists.
	 */
	public Var addVar(String varName, Value value) {
		Var var = getVar(varName);
		if (var == null) {
			var = new Var(varName, value);
			addVar(var);
		} else {
			var.setValue(value);
		}
		return var;
	}

	public void addVar(Var var) {
		vars.put(var.getName(), var);
	}

	public Var getVar(String name) {
		return vars.get(name);
	}
	
	public Set<String> getObjects() {
		Set<String> objects = new TreeSet<String>();
		for (Var var : vars()) {
			Value v = var.getValue();
			if (v instanceof FieldValue) {
				FieldValue fv = (FieldValue)v;
				String object = fv.getObject();
				if (object != null)
					objects.add(object);
			}
		}
		return objects;
	}

	public String getTopLevelObject() {
		return topLevelObject;
	}

	public void setTopLevelObject(String topLevelObject) {
		this.topLevelObject = topLevelObject;
	}
	
}
