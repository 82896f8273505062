package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.rql.expr.value.Value;

/**
 * Represents a ?var which has a value (FieldValue). 
 */
public class Var {

	private String name; // name of var
	private Value value; // value of var which is the value (FieldValue)
	/**
	 * Counts include references to attributes of this var, since incrementing a dotted var also
	 * increments its owning object's var.
	 */
	private int selectUseCount; // number of times the var is referenced in a select 
	private int whereUseCount; // number of times the var is referenced in a where
	private int sortUseCount; // number of times the var is referenced in a sort
	private boolean separateFetch; 

	public Var (String name, Value value) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Value getValue() {
		return value;
	}
	public void setValue(Value value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return name+"="+value;
	}

	/**
	 * Increment the use count for the var and its owning object's var.
	 */
	public void incSelectUseCount (Env env) {
		String varName = getName ();
		int dot = varName.indexOf(".");
		if (dot >= 0) {
			String object = varName.substring(0, dot);
			Var objVar = env.getVar (object);
			if (objVar != null) {
				objVar.incSelectUseCount(env);
			}
		}
		this.selectUseCount++;
	}
	
	/**
	 * Increment the use count for the var and its owning object's var.
	 */
	public void incWhereUseCount (Env env) {
		String varName = getName ();
		int dot = varName.indexOf(".");
		if (dot >= 0) {
			String object = varName.substring(0, dot);
			Var objVar = env.getVar (object);
			if (objVar != null) {
				objVar.incWhereUseCount (env);
			}
		}
		this.whereUseCount++;
	}

	/**
	 * Increment the use count for the var and its owning object's var.
	 */
	public void incSortUseCount (Env env) {
		String varName = getName ();
		int dot = varName.indexOf(".");
		if (dot >= 0) {
			String object = varName.substring(0, dot);
			Var objVar = env.getVar (object);
			if (objVar != null) {
				objVar.incSortUseCount (env);
			}
		}
		this.sortUseCount++;
	}

	public int getSelectUseCount () {
		return selectUseCount;
	}
	
	public int getWhereUseCount () {
		return whereUseCount;
	}

	public int getSortUseCount () {
		return sortUseCount;
	}
	
	/**
	 * Total of select, where and sort references.
	 */
	public int getUseCount () {
		return selectUseCount + whereUseCount + sortUseCount;
	}
	
	public boolean isSeparateFetch() {
		return separateFetch;
	}

	public void setSeparateFetch(boolean separateFetch) {
		this.separateFetch = separateFetch;
	}
	
}
